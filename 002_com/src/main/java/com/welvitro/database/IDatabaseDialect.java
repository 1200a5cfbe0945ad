package com.welvitro.database;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.periodic.IPeriodicTask;
import com.welvitro.collections.Pair;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

/**
 * Translates generic SQL into the form needed by a given database.
 * Converts names to database-appropriate ones, if needed, to avoid conflicts
 * with system names.
 *
 */
public interface IDatabaseDialect
{
	boolean isTrialOnly();

	int getMaximumColumnNameLength();

	/** Returns the maximum guaranteed value for the LIMIT expression. */
	int getMaximumLimit();

	/**
	 * @return The guaranteed maximum length of normal (short) strings.
	 */
	int getMaximumNormalStringLength();

	/**
	 * @return The guaranteed maximum length of big (long, i.e. _not_ short) strings.
	 */
	int getMaximumBigStringLength();

	/**
	 * @return how many items we can put in an IN clause before we should instead use a join.
	 */
	int getMaximumItemsForInClause();

	/**
	 * @return how many items we can put in a CASE statement before it fails
	 */
	int getMaximumItemsForCaseClause();

	/** Gets the normalized name to be used for the table in any SQL statements */
	String getNormalizedTableName(String tableName);

	/**
	 * Gets the version of the table name used for field names.
	 * @param tableName Table name.
	 * @return The SQL version.
	 */
	String getNormalizedTableNameForFields(String tableName);

	/** Gets the normalized temp table name to be used for the table in any SQL statements */
	String getNormalizedTableNameTemporary(String tableName);

	/** Gets the normalized index name to be used for the table in any SQL statements */
	String getNormalizedIndexName(String tableName, String fieldName);

	/** Gets the normalized index name of a string index to be used for the table in any SQL statements */
	String getNormalizedStringIndexName(String tableName, String fieldName);

	/** Gets the name that will be used for the field in any SQL statements */
	String getNormalizedFieldName(String tableName, String fieldName);
	String getNormalizedFieldName(String tableName, DataFieldInfo field);

	/** Escaped database object name. */
	String getEscapedDatabaseObjectName(String name);

	/**
	 * SQL string constant for boolean true.
	 * @return The SQL for true.
	 */
	String getSqlConstantTrue();

	/**
	 * SQL string constant for boolean false.
	 * @return The SQL for false.
	 */
	String getSqlConstantFalse();

	/**
	 * The SQL for the given string value.
	 * @param value Represent this as a string.
	 */
	String getStringConstant(String value);

	/**
	 * The SQL for the given string value.
	 * @param value Represent this as a string.
	 */
	String getStringConstant(char value);

	/**
	 * The SQL for the given integer.
	 * @param value Represent this as a number.
	 * @return The number.
	 */
	String getIntegerConstant(int value);

	/**
	 * The SQL for the given long value.
	 * @param value Represent this as a number.
	 * @return The number.
	 */
	String getLongConstant(long value);

	/**
	 * The SQL for the given date.
	 * @param value Represent this as a date.
	 * @return SQL which can be used in VALUES, WHERE etc.
	 */
	String getDatetimeConstant(Date value);

	/**
	 * Expression for number of seconds between two dates.
	 * @param earlierDate The earlier date.
	 * @param laterDate The later date.
	 * @return Expression of type long.
	 */
	String getDateDiffInSecondsExpression(String earlierDate, String laterDate);

	/**
	 * Expression for current date.
	 * @return Expression of type date.
	 */
	String getDatetimeNow();

	/**
	 * Expression for age of a given date in seconds.
	 * @param unixTimestamp Expression of type date or timestamp.
	 * @return Expression of type long.
	 */
	String getDateAgeInSecondsExpression(String unixTimestamp);

	/**
	 * Expression for the result of doing string comparison
	 * <p>
	 *     Negative if str1 is less than str2.
	 *     Positive if str2 is less than str1.
	 * 	   Zero if str1 is equal to str2.
	 * </p>
	 * @param str1 The first string.
	 * @param str2 The second string.
	 * @return Expression of type int.
	 */
	String getStringComparisonExpression(String str1, String str2, String method);

	/**
	 * Expression of SUM function for a specific expression.
	 * @param expression SQL expression.
	 * @return Function expression.
	 */
	String getSqlSumFunction(String expression);

	/**
	 * Expression of MAX function for a specific expression.
	 * @param expression SQL expression.
	 * @return Function expression.
	 */
	String getSqlMaxFunction(String expression);

	/**
	 * Expression of MIN function for a specific expression.
	 * @param expression SQL expression.
	 * @return Function expression.
	 */
	String getSqlMinFunction(String expression);

	/**
	 * Expression of COUNT function for a specific expression.
	 * @param expression SQL expression.
	 * @return Function expression.
	 */
	String getSqlCountFunction(String expression);

	/**
	 * Expression of modulo function for a specific expression and divisor.
	 * @param expression SQL expression to divide.
	 * @param divisor Divisor.
	 * @return Function expression.
	 */
	String getModuloFunction(String expression, String divisor);

	/**
	 * Expression of ROUND function for a specific expression.
	 * @param expression SQL expression.
	 * @return Function expression.
	 */
	String getSqlRoundFunction(String expression);

	/**
	 * Expression of IF function which returns
	 * 'trueValue' if 'condition' is true;
	 * 'falseValue' if 'condition' is false;
	 * 'nullValue' if 'condition' is null;
	 * @param condition SQL expression for the 'condition'.
	 * @param trueValue SQL expression for the 'trueValue'.
	 * @param falseValue SQL expression for the 'falseValue'.
	 * @param nullValue SQL expression for the 'nullValue'.
	 * @return Function expression.
	 */
	String getSqlConditionalFunction(String condition, String trueValue, String falseValue, String nullValue);

	/**
	 * Expression of IF function which returns
	 * 'trueValue' if 'condition' is true;
	 * 'falseValue' if 'condition' is false or null;
	 * @param condition SQL expression for the 'condition'.
	 * @param trueValue SQL expression for the 'trueValue'.
	 * @param falseValue SQL expression for the 'falseValue'.
	 * @return Function expression.
	 */
	String getSqlConditionalFunction(String condition, String trueValue, String falseValue);

	/**
	 * Expression of the CASE function which returns
	 * the value paired with the first WHEN value equal to the expression;
	 * otherwise returns elseValue.
	 *
	 * @param expression SQL expression for the 'expression'.
	 * @param whenThenPairs SQL expressions for the WHEN values and their results.
	 * @param elseValue SQL expression for the 'elseValue'.
	 * @return Function expression.
	 */
	String getSqlCaseFunction(String expression, List<Pair<String,String>> whenThenPairs, String elseValue);

	/**
	 * Expression of the function which returns
	 * the first non-null value.
	 * @param value1 First value.
	 * @param value2 Second value.
	 * @return Function expression.
	 */
	String getSqlNullValueFunction(String value1, String value2);

	/**
	 * Expression of the function which trim the given string.
	 * @param value The value to trim.
	 * @return Function expression
	 */
	String getSqlTrimFunction(String value);

	/**
	 * Expression of the function which return length of the given string.
	 * @param name Column name.
	 * @return Function expression
	 */
	String getSqlLengthFunction(String name);

	/**
	 * Expression of the function LEFT which return the left part of the given string with specific length.
	 * @param name Column name.
	 * @param length
	 * @return Function expression.
	 */
	String getSqlLeftFunction(String name, String length);

	/**
	 * Expression of a function that adds N seconds to a Timestamp object, returning the Timestamp object.
	 * @param timestamp Represents a Timestamp object.
	 * @param numOfSeconds Represents the number of seconds to be added.
	 * @return An expression used to add N seconds to the Timestamp object.
	 */
	String getSqlAddSeconds(String timestamp, String numOfSeconds);

	/**
	 * Expression of a function that converts unix timestamp to datetime value.
	 *
	 * @param dateValue Represents the unix timestamp, converted to Timestamp format.
	 * @return Function expression.
	 */
	String getSqlConvertUnixSecondsToDateTime(String dateValue);

	/**
	 * Creates and IN(x,y,z) expression, except if the number of values outstrips the
	 * limits for IN in the given dialect. In that case, we use a CASE expression
	 * to achieve the same functionality.
	 * <p>
	 *     Note: The list should not be empty. It should be a list of SQL values
	 *     that is the same type as the expression given.
	 * </p>
	 * @param left The value on the left of this construct.
	 * @param values The values on the right of this construct. Each is SQL.
	 * @return The SQL to perform this operation in this dialect.
	 */
	String getSqlInExpressions(String left, List<String> values);

	/**
	 * Shortcut for getSqlInExpressions if the values are strings constants.
	 * @param left The value on the left of this construct.
	 * @param values The values on the right of this construct. Each is SQL.
	 * @return The SQL to perform this operation in this dialect.
	 */
	String getSqlInStrings(String left, List<String> values);

	/**
	 * Shortcut for getSqlInExpressions if the values are integers.
	 * @param left The value on the left of this construct.
	 * @param values The values on the right of this construct. Each is SQL.
	 * @return The SQL to perform this operation in this dialect.
	 */
	String getSqlInIntegers(String left, List<Integer> values);

	/**
	 * Creates a new table, whose properties depend on the rest of the arguments.
	 * @param connection The connection to use.
	 * @param tableName The name of the table.
	 * @param primaryKeyField If this != null, the given field is the primary key.
	 * @param fields The fields of the table, in order.
	 * @param baseFieldsLength Number of base fields.
	 * @throws java.sql.SQLException
	 */
	void createTable(DatabaseConnection connection, String tableName, String primaryKeyField, DataFieldInfo[] fields, int baseFieldsLength)
			throws SQLException;

	/**
	 * Flushes lingering changes to disk where the database has such a step (DatabaseDialectBase does nothing).
	 */
	void checkpoint(DatabaseConnection db) throws SQLException;

	void deleteTable(DatabaseConnection connection, String table, boolean ifExists)
			throws SQLException;

	/**
	 * @param connection Connection to use.
	 * @return Set of table names for each table in the database. These should be normalized (e.g. all upper-case
	 * or lower-case depending on the database.
	 * @throws SQLException on DB failures.
	 */
	Set<String> getTables(DatabaseConnection connection) throws SQLException;

	/**
	 * Creates the given view.
	 * @param connection The DB connection to use.
	 * @param viewName The name of the view.
	 * @param selectStatement The select statement to use.
	 * @throws java.sql.SQLException on DB failure.
	 */
	void createView(DatabaseConnection connection, String viewName, String selectStatement)
			throws SQLException;

	/**
	 * Deletes the given view.
	 * @param connection The DB connection to use.
	 * @param viewName The name of the view.
	 * @throws java.sql.SQLException on DB failure.
	 */
	void deleteView(DatabaseConnection connection, String viewName)
			throws SQLException;

	/** Executes an insert query whose ID is generated by the database. */
	void executeInsertWithAutoIncrementId(DatabaseConnection connection, String query, String fieldName, String itemId)
			throws SQLException;

	/**
	 * Backs up the given DB connection.
	 */
	void backup(DatabaseConnection connection)
			throws SQLException;

	/**
	 * Shuts down the database of the given connection.
	 */
	void shutdown(DatabaseConnection connection)
			throws SQLException;

	/**
	 * Prepares a newly opened connection for use with this dialect.
	 *
	 * @param connection
	 * @throws java.sql.SQLException
	 */
	void prepareNewConnection(DatabaseConnection connection)
			throws SQLException;

	/**
	 * Unlike the other DDL methods this declares no SQLException, so implementations must handle
	 * SQL failures themselves or throw unchecked exceptions.
	 */
	void dropIndexIfExists(DatabaseConnection connection, String table, String indexName);

	/**
	 * Create a new column add sql statement.
	 * @param table Table name to add column.
	 * @param columnName New column column name.
	 * @param columnType Type of new column.
	 * @param validator Column validator to determine NULL constraint
	 * @param defaultValue Default value for new column.
	 * @return set of sql statements what perform operation.
	 */
	String[] getSqlAddColumn(String table, String columnName, Class<?> columnType, DataValidator validator, Object defaultValue);

	/**
	 * Create a new column modify sql statement.
	 * @param table Table name to modify column.
	 * @param columnName Column to modify
	 * @param columnType Type of new column.
	 * @param validator Column validator to determine NULL constraint
	 * @return sql statement what perform operation.
	 */
	String getSqlModifyColumn(String table, String columnName, Class<?> columnType, DataValidator validator);

	/**
	 * Create a new index add sql statement.
	 * @param table Table name to add index.
	 * @param columnName Column to add index.
	 * @return sql statement for add index.
	 */
	String getSqlAddIndex(String table, String columnName, DataValidator validator);

	/**
	 * Create a new string index add sql statement.
	 * @param table Table name to add string index.
	 * @param columnName Columnt to add string index.
	 * @return sql statement for add index.
	 */
	String getSqlAddStringIndex(String table, String columnName, DataValidator validator);

	/**
	 * Create a composition index add sql statement.
	 * @param table Table name to add composition index.
	 * @param columnNames A list of columns to add to composition index.
	 * @return sql statement for add index.
	 */
	String getSqlAddIndex(String table, String... columnNames);

	/**
	 * Create a new string index add sql statement.
	 * @param table Table name to add string index.
	 * @param columnName Columnt to add string index.
	 * @return sql statement for add index.
	 */
	String getSqlAddStringIndex(String table, String columnName);

	/**
	 * Create a drop column sql statement.
	 * @param table Table name to drop column.
	 * @param columnToDelete Name of deleted column.
	 * @return sql statement for delete column.
	 */
	String getSqlDeleteColumn(String table, String columnToDelete);

	String getSqlContainsString(String left, String right);

	/**
	 * Gets a version of the SQL select command that doesn't require any tables.
	 *
	 * @param selectCommand A select command.
	 * @return A select command that can be used without any tables, for instance to set variables.
	 */
	String getSqlSelectWithoutTables(String selectCommand);

	/**
	 * Checks if a query has rows.
	 *
	 * @param baseSelect A select statement.
	 * @return The given select that returns whether the select is non-empty. Each dialect represents booleans differently; for instance, some represent them as varchars, or numbers, and some do not have booleans so they return a literal expression.
	 */
	String getSqlCheckIfExist(String baseSelect);

	/**
	 * Gets last inserted key in table, for drivers that don't return generated keys.
	 *
	 * @param connection
	 * @param tableForInsert
	 * @param lastInsertStatement The last executed statement (so that Driver can collect results from it).
	 * @return the newly-created key.
	 * @throws SQLException If there were problems.
	 */
	Integer getLastKey(DatabaseConnection connection, String tableForInsert, Statement lastInsertStatement)
			throws SQLException;

	/**
	 * Indicates whether to use Statement.RETURN_GENERATED_KEYS.
	 *
	 * @return Whether to use RETURN_GENERATED_KEYS.
	 */
	boolean getDriverSupportsExecuteUpdate();

	/**
	 *
	 * @param value
	 * @return SQL representation of the date.
	 */
	String getDateConstant(Date value);

	/**
	 * Given a statement and its SQL, returns a statement with the SQL transformed to ensure
	 * that the number of rows coming back is limited.
	 * @param stmt Statement to modify, if needed.
	 * @param sql Statement to modify. This is the entire SQL statement.
	 * @param maxRows Keep return rows below this threshold. If less than 1, do nothing.
	 * @return the SQL of the transformed statement.
	 */
	String setMaxRows(Statement stmt, String sql, int maxRows);

	/**
	 * Returns whether the given error message indicates that a SQL table does not exist.
	 * @param errorMessage An error message from a failed SQL query.
	 * @return Whether that error means the table does not exist.
	 */
	boolean isErrorTableDoesNotExist(String errorMessage);

	/**
	 * Returns whether the given SQL exception indicates that a SQL table does not exist.
	 * @param exc An exception from a failed SQL query.
	 * @return Whether that error means the table does not exist.
	 */
	boolean isErrorTableDoesNotExist(SQLException exc);

	/**
	 * Returns whether the given exception indicates that the index is being created a second time.
	 * @param exc An exception from a failed SQL query.
	 * @return Whether that error means the index name is a duplicate.
	 */
	boolean isErrorDuplicateIndexName(Throwable exc);

	/**
	 * Determine whether a SQL exception is "benign" for the purposes of
	 * logging an error for it.
	 *
	 * @param exc A SQL error.
	 * @return Whether the error is benign.
	 */
	boolean isBenignError(SQLException exc);

	/**
	 * @return Whether the dialect accepts multiple-value expressions (e.g. inserting multivalues)
	 */
	boolean supportsMultipleValues();

	/**
	 * Should return a value from Connection. E.g. Connection.TRANSACTION_READ_COMMITTED,
	 * Connection.TRANSACTION_SERIALIZABLE, etc.
	 */
	int getTransactionIsolationLevel();

	/**
	 * Returns an expression that converts the given SQL expression of varchar type to a SQL expression of
	 * integer type.
	 * @param expression A SQL expression of varchar type.
	 * @return A SQL expression of integer type.
	 */
	String getCastVarcharToInt(String expression);

	/**
	 * Returns an expression that converts the given SQL expression of integer type to a SQL expression of
	 * varchar type.
	 * @param expression A SQL expression of integer type.
	 * @return A SQL expression of varchar type.
	 */
	String getCastIntToVarchar(String expression);

	/**
	 * Converts the given value for insertion into a SQL DB with the specified type.
	 * @param value Value to insert into DB.
	 * @param requiredClass Field of the required class in the DB.
	 * @return The converted value.
	 */
	Object convertSql(Object value, Class<?> requiredClass);

	/**
	 * Converts a JDBC value into a "simple" Java type, one of the following that is supported by all DBs:
	 * int, Date, String, boolean.
	 * @param value A value, presumably from a RowSet.
	 * @return The "simple" value.
	 */
	Object convertJdbcToSimpleType(Object value);

	/**
	 * Converts a value from JDBC into a boolean.
	 * @param value The value from JDBC.
	 * @return The given field as a bolean.
	 */
	boolean convertSqlToBoolean(Object value);

	/**
	 * Converts a value from JDBC into a Date.
	 * @param value The value from JDBC.
	 * @return The given field as a Date.
	 */
	Date convertSqlToDate(Object value);

	/**
	 * Converts a value from JDBC into a int.
	 * @param value The value from JDBC.
	 * @return The given field as a int.
	 */
	Integer convertSqlToInteger(Object value);

	/**
	 * Converts a value from JDBC into a String.
	 * @param value The value from JDBC.
	 * @return The given field as a String.
	 */
	String convertSqlToString(Object value);

	/**
	 * Converts a value from JDBC into a String.
	 * @param value The value from JDBC.
	 * @param fixLineEndings Whether to fix line endings.
	 * @return The given field as a String.
	 */
	String convertSqlToString(Object value, boolean fixLineEndings);

	/**
	 * Creates a set of {@link IPeriodicTask} which will need to perform regular maintenance
	 * instructions on the underlying DB, such as backing up, or performing other maintenance
	 * instructions.
	 * @return The periodic tasks, or an empty set if none exist.
	 */
	Collection<? extends IPeriodicTask> createPeriodicTasks();

	/**
	 * Returns a list of all triggers in this DB connection.
	 * @param connection The DB connection to use.
	 * @return The list of triggers. If no triggers exist, return an empty list.
	 */
	List<TriggerDetails> getTriggers(DatabaseConnection connection)
			throws SQLException;

	/**
	 * Mutable holder filled by getTriggers. Any field may be null. Being nested in an interface,
	 * the class is implicitly public and static.
	 */
	class TriggerDetails {
		private String table;
		private String column;
		private String body;
		private String name;

		@Override
		public String toString() {
			// Lists only non-empty fields, one per line, in name, table, column, body order. With
			// nothing set, the result is an empty string.
			List<String> parts = new ArrayList<String>(10);
			if (have(name)) {
				parts.add("Name: " + name);
			}
			if (have(table)) {
				parts.add("Table: " + table);
			}
			if (have(column)) {
				parts.add("Column: " + column);
			}
			if (have(body)) {
				parts.add("Body: " + body);
			}

			return Joiner.on("\n").join(parts);
		}

		private boolean have(String str) {
			// null and "" both count as absent.
			return str != null && !str.isEmpty();
		}

		public String getTable() {
			return table;
		}

		public void setTable(String table) {
			this.table = table;
		}

		public String getColumn() {
			return column;
		}

		public void setColumn(String column) {
			this.column = column;
		}

		public String getBody() {
			return body;
		}

		public void setBody(String body) {
			this.body = body;
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}
	}
}
