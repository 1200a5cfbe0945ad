/*
 * Sets the per-database contract that the rest of the code calls to produce SQL text, apply name
 * and size limits, run schema and maintenance work on a DatabaseConnection, recognize kinds of
 * error and convert JDBC values. In this package, DialectTable uses the name normalizers, while
 * DatabaseUtils uses the string limits and the literal builders. Being an interface, it keeps no
 * instance state of its own. TriggerDetails, the only concrete code here, is a holder for what
 * getTriggers reports about each trigger.
 */
package com.welvitro.database;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.datamodel.client.unversioned.DatabaseDialectType;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.periodic.IPeriodicTask;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.collections.Pair;
import com.welvitro.database.dataimport.IDataImportHelper;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Set;

public interface IDatabaseDialect
{
	DatabaseDialectType getType();
	boolean isTrialOnly();
	
	int getMaximumColumnNameLength();
	int getMaximumLimit();
	/**
	 * DatabaseUtils.getSqlStringValue treats this as a UTF-8 byte limit for values whose field has
	 * no validator.
	 */
	int getMaximumNormalStringLength();
	/**
	 * DatabaseUtils also uses this as a UTF-8 byte limit: it applies when a validator's max is
	 * zero or less, and it caps any positive max.
	 */
	int getMaximumBigStringLength();
	int getMaximumItemsForInClause();
	String concatinateStrings(String... strings);

	int getMaximumItemsForCaseClause();

	/**
	 * DialectTable calls this once in its constructor, so the name stays fixed for that
	 * DialectTable's life.
	 */
	String getNormalizedTableName(String rawTableName);
	/**
	 * DialectTable passes this result, not the normalized table name, as the tableName argument of
	 * getNormalizedFieldName.
	 */
	String getNormalizedTableNameForFields(String rawTableName);
	String getNormalizedTableNameTemporary(String rawTableName);

	String getNormalizedIndexName(String tableName, String indexName);
	String getNormalizedStringIndexName(String tableName, String indexName);

	/**
	 * DialectTable calls this on every getField, get and getFieldWithAlias, passing the table form
	 * from getNormalizedTableNameForFields.
	 */
	String getNormalizedFieldName(String tableName, String rawFieldName);
	String getNormalizedFieldName(String tableName, DataFieldInfo field);

	String getEscapedDatabaseObjectName(String objectName);

	String getSqlConstantTrue();
	String getSqlConstantFalse();
	/**
	 * DatabaseUtils passes text here that has already been cut to fit the chosen byte limit.
	 */
	String getStringConstant(String value);
	String getStringConstant(char value);
	/**
	 * DatabaseUtils.getSqlConstant passes values already clamped to the validator's range or the
	 * database-wide integer range.
	 */
	String getIntegerConstant(int value);
	String getLongConstant(long value);
	String getDatetimeConstant(Date value);
	String getDateDiffInSecondsExpression(String startExpression, String endExpression);
	String getDatetimeNow();
	String getDateAgeInSecondsExpression(String dateExpression);

	String getStringComparisonExpression(String leftPart, String rightPart, String operation);

	String getSqlSumFunction(String expression);
	String getSqlMaxFunction(String expression);
	String getSqlMinFunction(String expression);
	String getSqlCountFunction(String expression);
	String getModuloFunction(String leftExpression, String rightExpression);
	String getSqlRoundFunction(String expression);

	String getSqlConditionalFunction(String conditionExpression, String checkValue, String trueExpression, String falseExpression);
	String getSqlConditionalFunction(String trueExpression, String falseExpression, String expression);
	String getSqlCaseFunction(String valueExpression, List<Pair<String,String>> cases, String elseExpression);
	String getSqlNullValueFunction(String expression, String valueIfNull);
	String getSqlTrimFunction(String expression);
	String getSqlLengthFunction(String expression);
	String getSqlLeftFunction(String expression, String length);

	String getSqlAddSeconds(String dateExpression, String numberOfSeconds);
	
	String getSqlConvertUnixSecondsToDateTime(String unixSeconds);

	String getSqlInExpressions(String expression, List<String> inValues);
	String getSqlInStrings(String expression, List<String> items);
	String getSqlInIntegers(String expression, List<Integer> items);
	
	void createTable(DatabaseConnection connection, String tableName, String typeName, DataFieldInfo[] fields, int numIndexedFields, SearchSettings searchSettings) throws SQLException;
	void deleteTable(DatabaseConnection connection, String tableName, boolean missingOk) throws SQLException;
	Set<String> getTables(DatabaseConnection connection) throws SQLException;

	void createView(DatabaseConnection connection, String viewName, String viewSql) throws SQLException;
	void deleteView(DatabaseConnection connection, String viewName) throws SQLException;
	String getSqlRenameTable(String oldTableName, String newTableName) throws SQLException;


	void executeInsertWithAutoIncrementId(DatabaseConnection connection, String tableName, String primaryField, String annotation) throws SQLException;

	void backup(DatabaseConnection connection) throws SQLException;
	void shutdown(DatabaseConnection connection) throws SQLException;
	void prepareNewConnection(DatabaseConnection connection) throws SQLException;

	void dropIndexIfExists(DatabaseConnection connection, String tableName, String indexName);

	String[] getSqlAddColumn(String tableName, String columnName, Class<?> type, DataValidator validator, Object defaultValue);
	String getSqlModifyColumn(String tableName, String columnName, Class<?> type, DataValidator validator);
	String getSqlRenameColumn(String tableName, String oldColumnName, String newColumnName, Class<?> type, boolean required);
	String getSqlAddIndex(String tableName, String columnName, DataValidator validator);
	String getSqlAddStringIndex(String tableName, String columnName, DataValidator validator);
	String getSqlAddIndex(String indexName, String... fields);
	String getSqlAddStringIndex(String indexName, String columnName);
	String getSqlDeleteColumn(String tableName, String columnName);

	String getSqlLike(String field, String inspectedString);

	String getSqlLimitWithOffset(int limit, int offset);

	String getSqlContains(String searchFieldsString, String concatenatedSearchString, int searchIndex);

	String getSqlSelectWithoutTables(String expression);

	String getSqlCheckIfExist(String expression);

	Integer getLastKey(DatabaseConnection connection, String tableName, Statement statement) throws SQLException;

	boolean getDriverSupportsExecuteUpdate();
	
	/**
	 * DatabaseUtils.getSqlConstant uses this, not getDatetimeConstant, for every Date value.
	 */
	String getDateConstant(Date date);

	String setMaxRows(Statement statement, String maximumRowsInt, int maxRows);

	boolean isErrorTableDoesNotExist(String errorMessage);
	boolean isErrorTableDoesNotExist(SQLException exception);
	boolean isErrorDuplicateIndexName(Throwable exception);

	boolean isBenignError(SQLException exception);

	boolean supportsMultipleValues();

	int getTransactionIsolationLevel();
	
	String getCastVarcharToInt(String strValue);
	String getCastIntToVarchar(String valueInt);

	Object convertSql(Object value, Class<?> sqlValue);
	Object convertJdbcToSimpleType(Object value);
	boolean convertSqlToBoolean(Object value);
	Date convertSqlToDate(Object value);
	Integer convertSqlToInteger(Object value);
	String convertSqlToString(Object value);
	String convertSqlToString(Object value, boolean nonNull);
	
	Collection<? extends IPeriodicTask> createPeriodicTasks();
	
	List<TriggerDetails> getTriggers(DatabaseConnection conn) throws SQLException;
	
	boolean isRowNumSupported();
	boolean isLimitSupported();
	boolean isBackwardSearchSupported();
	boolean isClobSupported();
	boolean isClobColumn(String table, String column);

	IDataImportHelper getDataImportHelper();

	/**
	 * Holder for one trigger's name, table, column and body; each field starts null and is set
	 * through its setter.
	 */
	public static class TriggerDetails
	{
		private String table;
		private String column;
		private String body;
		private String name;
		
		@Override
		public String toString()
		{
			// Only fields that are non-null and non-empty appear, in the order name, table,
			// column, body, joined by line breaks. Name t1 and body x give "Name: t1" and "Body:
			// x" on two lines, and all fields empty give an empty string.
			List<String> parts = new ArrayList<>(10);
			if (have(name))
				parts.add("Name: " + name);
			if (have(table))
				parts.add("Table: " + table);
			if (have(column))
				parts.add("Column: " + column);
			if (have(body))
				parts.add("Body: " + body);

			return Joiner.on("\n").join(parts);
		}

		/**
		 * Treats null and empty alike, so a field set to an empty string is left out.
		 */
		private boolean have(String value)
		{
			return value != null && !value.isEmpty();
		}

		public String getTable()
		{
			return table;
		}
		public void setTable(String table)
		{
			this.table = table;
		}
		public String getColumn()
		{
			return column;
		}
		public void setColumn(String column)
		{
			this.column = column;
		}
		public String getBody()
		{
			return body;
		}
		public void setBody(String body)
		{
			this.body = body;
		}
		public String getName()
		{
			return name;
		}
		public void setName(String name)
		{
			this.name = name;
		}
	}
}
