/*
 * Gathers what varies between database products behind one set of signatures: size limits, name
 * normalization, literal and function syntax, schema changes, and the classification of
 * SQLExceptions. Most methods take SQL text and return SQL text, so a caller splices the results
 * into statements it builds itself. The methods that take a DatabaseConnection act on the
 * database, and all but dropIndexIfExists declare SQLException.
 */
package com.welvitro.database;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;

/**
* Interface used by DatabaseUtils to deal with differences among databases.
* It provides abstraction for low-level database operations.
*/
public interface IDatabaseDialect
{
	/**
	 * Limits are returned as plain ints, so a caller reads each bound here rather than fixing it
	 * in its own code.
	 */
	public abstract int getMaximumLimit();
	public abstract int getMaximumNormalStringLength();
	public abstract int getMaximumBigStringLength();
	public abstract int getMaximumItemsForInClause();

	public abstract String getNormalizedTableName(String tablename);
	public abstract String getNormalizedTableNameForFields(String tablename);
	public abstract String getNormalizedTableNameTemporary(String tablename);
	public abstract String getNormalizedIndexName(String tablename, String fieldCatString);
	/**
	 * Two overloads give a field name from either a mapper string or a DataFieldInfo, both
	 * qualified by the table name.
	 */
	public abstract String getNormalizedFieldName(String tablename, String fieldMapper);
	public abstract String getNormalizedFieldName(String tableName, DataFieldInfo mapper);
	public abstract String getEscapedDatabaseObjectName(String name);
	public abstract String getSqlConstantTrue();

	/**
	 * Constant builders return SQL text for a value, which SqlQueryVisitor writes inline into the
	 * statement; the string form has a char overload.
	 */
	public abstract String getStringConstant(String s);
	public abstract String getStringConstant(char c);
	public abstract String getIntegerConstant(int x);
	public abstract String getLongConstant(long x);
	public abstract String getDatetimeConstant(Date date);
	public abstract String getDateDiffInSecondsExpression(String date1sql, String date2sql);
	public abstract String getDatetimeNow();
	public abstract String getDateAgeInSecondsExpression(String dateField);

	public abstract String getStringComparisonExpression(String s1, String op, String s2);
	public abstract String getSqlSumFunction(String column);
	public abstract String getSqlMaxFunction(String column);
 	public abstract String getSqlMinFunction(String column);
 	public abstract String getSqlCountFunction(String column);
 	public abstract String getModuloFunction(String a, String b);

 	public abstract String getSqlRoundFunction(String a);

	/**
	 * The four-argument form adds a result type as text; the three-argument form leaves it out.
	 */
	public abstract String getSqlConditionalFunction(String condition, String trueValue,
				String falseValue, String resultType);
	public abstract String getSqlConditionalFunction(String condition, String trueValue,
				String falseValue);
	public abstract String getSqlNullValueFunction(String value, String ifnull);
	public abstract String getSqlTrimFunction(String a);
	public abstract String getSqlLengthFunction(String a);
	public abstract String getSqlLeftFunction(String a, String nchars);
	public abstract String getSqlAddSeconds(String a, String seconds);
	public abstract String getSqlConvertUnixSecondsToDateTime(String seconds);
	/**
	 * Runs against the given connection rather than returning SQL, so failures surface as
	 * SQLException at the call.
	 */
	public abstract void createTable(DatabaseConnection con, String tableName, String userObjectName,
			DataFieldInfo[] fd, int bigStringType) throws SQLException;
			
	public abstract void deleteTable(DatabaseConnection con, String tableName, boolean force)
				throws SQLException;

	public abstract void createView(DatabaseConnection con, String viewName, String sql)
			throws SQLException;

	public abstract void deleteView(DatabaseConnection con, String viewName)
			throws SQLException;

	public abstract void executeInsertWithAutoIncrementId(DatabaseConnection dbConn, String tableDbName, String notNullFields, String notNullValues)
				throws SQLException;


	public abstract void dropIndexIfExists(DatabaseConnection con, String tableName, String columnName);
	/**
	 * Adding a column returns an array of statements, while modifying one returns a single
	 * statement, so callers run each element of the array in turn.
	 */
	public abstract String[] getSqlAddColumn(String tableName, String columnName, Class javaType,
				DataValidator vdf, Object defaultValue);
	public abstract String getSqlModifyColumn(String tableName, String columnName, Class javaType,
				DataValidator vdf);
	public abstract String getSqlAddIndex(String tableName, String indexName);
	public abstract String getSqlAddIndex(String tableName, String columnName, DataValidator vdf);
	public abstract String getSqlDeleteColumn(String tableName, String columnName);

	public abstract String getSqlContainsString(String a, String literal);
	/**
	 * The result is a boxed Integer, so it can be null, and the caller supplies the Statement used
	 * for the insert.
	 */
	public abstract Integer getLastKey(DatabaseConnection cn, String tableDbName, Statement st) throws SQLException;
	public abstract boolean getDriverSupportsExecuteUpdate();
	public abstract String getDateConstant(Date value);

	/**
	 * Receives both the Statement and the query text and returns a String, so the caller must run
	 * the returned text in place of the original query.
	 */
	public abstract String setMaxRows(Statement statement, String query, int maxRows);
	/**
	 * Table-missing errors can be checked by table name or by the SQLException itself.
	 */
	public abstract boolean isErrorTableDoesNotExist(String tableName);
	public abstract boolean isErrorTableDoesNotExist(SQLException e);
	public abstract boolean isErrorDuplicateIndexName(Throwable e);
	public abstract boolean isBenignError(SQLException e);
	public abstract boolean supportsMultipleValues();
	public abstract int getTransactionIsolationLevel();
	
	public abstract String getCastVarcharToInt(String s);
	public abstract String getCastIntToVarchar(String s);
}
