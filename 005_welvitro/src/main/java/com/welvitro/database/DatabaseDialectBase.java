package com.welvitro.database;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.DataModelNotSupportedException;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.periodic.IPeriodicTask;
import com.welvitro.collections.Pair;
import com.welvitro.util.UtcDateUtils;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.text.SimpleDateFormat;
import java.time.LocalDateTime;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 *  Contains implementations that are the same for all supported databases.
 *
 *  This implementation should only be extended by database dialect classes
 *
 */
public abstract class DatabaseDialectBase implements IDatabaseDialect {
	private static final Log LOG = LogFactory.getLog(DatabaseDialectBase.class);

	/**
	 * Stripped from the end of dot-qualified table names during normalization.
	 */
	private static final String DATA_SUFFIX = "data";
	private static final int DATA_SUFFIX_LENGTH = DATA_SUFFIX.length();

	// Do not use this; instead, call getJdbcConnection()
	private final Connection jdbcConnection;


	public DatabaseDialectBase(Connection jdbcConnection) {
		this.jdbcConnection = jdbcConnection;
	}

	// The following methods must be overridden by subclasses,
	// as caches must be unique to the connection
	protected abstract ConcurrentHashMap<String, String> getNormalizedTableNameCache();

	protected abstract ConcurrentHashMap<String, String> getNormalizedTableNameForFieldsCache();

	protected abstract ConcurrentHashMap<Pair<String, String>, String> getNormalizedFieldNameCache();



	protected final Connection getJdbcConnection() {
		return jdbcConnection;
	}

	// By default, supports open source
	public boolean isTrialOnly()
	{
		return false;
	}

	/**
	 *  Get the normalized table name from the real table name.
	 *
	 *  In the open source versions, the normalized table name is either
	 *  all lower-case or matches exactly what was defined in the XML SQL.
	 *
	 *  However, Enterprise returns an encoded name so it can return the unencoded
	 *  table name from getNormalizedTableNameForFields().  It stores this value in a cache.
	 *
	 *  The public version of this method calls the no-cache version unless the value
	 *  has been cached.
	 */
	protected String getNormalizedTableNameNoCache(String tableName) {
		// Locale.ENGLISH keeps the lower-casing independent of the JVM default locale. Otherwise a
		// locale-specific rule, such as the Turkish dotted and dotless i, could change table
		// names.
		String normalName = tableName.toLowerCase(Locale.ENGLISH);

		// The real table name may have the database name in it (e.g., "smartbear_cc7.EVL_FileData")
		int lastDot = normalName.lastIndexOf('.');
		if (lastDot >= 0) {
			int start = lastDot + 1;
			if (normalName.endsWith(DATA_SUFFIX)) {
				// The trailing "data" is dropped only from a dot-qualified name. For example,
				// "smartbear_cc7.EVL_FileData" becomes "evl_file", while an unqualified
				// "EVL_FileData" stays "evl_filedata". The suffix holds no dot, so the end index
				// never falls before start.
				normalName = normalName.substring(start, normalName.length() - DATA_SUFFIX_LENGTH);
			}
			else {
				normalName = normalName.substring(start);
			}
		}

		return normalName;
	}

	/**
	 * Get (and cache) the normalized table name
	 */
	public final String getNormalizedTableName(String tableName) {
		// get-then-put is not atomic, so two threads may both compute the same name. That is
		// harmless because the result depends only on tableName. The key is the raw name, so
		// differently spelled inputs are cached separately. A null tableName throws, since
		// ConcurrentHashMap rejects null keys.
		ConcurrentHashMap<String, String> cache = getNormalizedTableNameCache();
		String normalName = cache.get(tableName);
		if (normalName != null) {
			return normalName;
		}
		normalName = getNormalizedTableNameNoCache(tableName);
		// ConcurrentHashMap rejects null values, so an override of the no-cache method must never
		// return null.
		cache.put(tableName, normalName);
		return normalName;
	}

	/**
	 *  Get the normalized table name for use in prefixing fields.
	 *
	 *  In some dialects (open source), this simply returns the normal table name,
	 *  but in others (enterprise), it returns a different value
	 *  (so that the field name can include the table name).
	 *
	 *  The public version of this method calls the no-cache version unless the value
	 *  has been cached.
	 */
	public String getNormalizedTableNameForFieldsNoCache(String tableName) {
		// The default goes through the cached getNormalizedTableName, so the same value ends up in
		// both caches.
		return getNormalizedTableName(tableName);
	}

	/**
	 * Get (and cache) the normalized table name for use in prefixing fields.
	 */
	public final String getNormalizedTableNameForFields(String tableName) {
		ConcurrentHashMap<String, String> cache = getNormalizedTableNameForFieldsCache();
		String normalName = cache.get(tableName);
		if (normalName != null) {
			return normalName;
		}
		normalName = getNormalizedTableNameForFieldsNoCache(tableName);
		cache.put(tableName, normalName);
		return normalName;
	}

	/**
	 * Get the normalized name for use with temporary tables.
	 *
	 * In some DBMS (e.g., open source), returns the normalized name,
	 * whereas in others (e.g., enterprise), returns something different.
	 */
	public String getNormalizedTableNameTemporary(String tableName) {
		return getNormalizedTableName(tableName);
	}

	/**
	 *  Returns a normalized index name given the table and field name.
	 */
	public String getNormalizedIndexName(String tableName, String fieldName) {
		String normalTable = getNormalizedTableNameForFields(tableName);
		// The field name is appended unchanged, and no length limit is applied here.
		return getEscapedDatabaseObjectName("idx_" + normalTable + "_" + fieldName);
	}

	/**
	 *  Returns a normalized index name given the table and field name for a varchar field
	 *
	 *  By default, this is the same index name as a nonstring field
	 *
	 * @param tableName table name
	 * @param fieldName field name
	 * @return normalized index name
	 */
	public String getNormalizedStringIndexName(String tableName, String fieldName) {
		return getNormalizedIndexName(tableName, fieldName);
	}

	/**
	 * Get (and cache) the normalized field name for the field in the table.
	 */
	public final String getNormalizedFieldName(String tableName, String fieldName) {
		ConcurrentHashMap<Pair<String, String>, String> cache = getNormalizedFieldNameCache();

		Pair<String, String> key = Pair.of(tableName, fieldName);

		String result = cache.get(key);
		if (result != null)
			return result;
		// Only the field part is lower-cased; the table part is used as given. For example,
		// ("evl_file", "Name") gives "evl_file_name".
		result = tableName + "_" + fieldName.toLowerCase(Locale.ENGLISH);

		cache.put(key, result);
		return result;
	}

	/**
	 *  Gets the normalized field name for the field in the table.
	 */
	public String getNormalizedFieldName(String tableName, DataFieldInfo field) {
		return getNormalizedFieldName(tableName, field.getName());
	}

	/**
	 *  Returns a constant defining the "true" value in a boolean expression.
	 */
	// May need to override
	public String getSqlConstantTrue() {
		return "TRUE";
	}

	/**
	 *  Returns a constant defining the "false" value in a boolean expression.
	 */
	// May need to override
	public String getSqlConstantFalse() {
		return "FALSE";
	}

	/**
	 *  Returns the maximum column name length, in characters
	 */
	public int getMaximumColumnNameLength() {
		return 127;
	}

	/**
	 *  Returns a normal string length; for SQL Server, String begin at 255 characters
	 */
	public int getMaximumNormalStringLength() {
		return 255;
	}

	/**
	 *  Returns the maximum number of items to place in an IN clause
	 */
	public int getMaximumItemsForInClause() {
		// Lists longer than this are split into OR-joined IN clauses by getSqlInExpressions.
		return 2000;
	}

	/**
	 *  Returns the maximum number of items to place in a CASE clause
	 */
	public int getMaximumItemsForCaseClause() {
		// Lists longer than this are nested into further CASE levels by getSqlCaseFunction.
		return 1000;
	}

	/**
	 *  Returns a SQL constant string from a character
	 */
	public String getStringConstant(char constant) {
		return getStringConstant(String.valueOf(constant));
	}

	/**
	 *  Return the integer
	 */
	// Frequently overridden
	public String getIntegerConstant(int constant) {
		return String.valueOf(constant);
	}


	/**
	 *  Return a long integer
	 */
	// Frequently overridden
	public String getLongConstant(long constant) {
		return String.valueOf(constant);
	}

	/**
	 *  Returns a SQL constant date or datetime from a date.
	 */
	public String getDateConstant(Date date) {
		// A new SimpleDateFormat is made on each call because instances are not thread-safe. The
		// UTC zone makes the literal independent of the JVM default zone. Milliseconds are
		// dropped, so epoch 0 gives '1970-01-01 00:00:00'.
		SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		format.setTimeZone(UtcDateUtils.UTC_TIMEZONE);
		return "'" + format.format(date) + "'";
	}

	/**
	 * Converts a date into SQL constant format for a datetime field. This method differs from the getDateConstant()
	 * method in that most databases don't need to worry about millseconds, but SQL Server does.
	 *
	 * For internal use only; generally you should be able to treat TIME values with getDateConstant().
	 */
	public String getDatetimeConstant(Date date) {
		return getDateConstant(date);
	}

	/**
	 * Returns the SQL expression for the current datetime
	 */
	public final String getDatetimeNow() {
		// "Now" is the Java-side clock, embedded as a literal, not the database server's clock. It
		// goes through getDatetimeConstant so that subclasses keeping milliseconds apply here too.
		return getDatetimeConstant(UtcDateUtils.UTC());
	}


	/**
	 * Returns the date age, in seconds, calculated from
	 * the given date-time SQL expression.
	 */
	public final String getDateAgeInSecondsExpression(String date) {
		// The order matters: now first, then the given date, so a past date yields a positive age.
		return getDateDiffInSecondsExpression(getDatetimeNow(), date);
	}

	/**
	 * Returns SQL to compare a String in a manner appropriate to the database.
	 *
	 * In most databases, the operator unmodified (e.g., "lhs = rhs"),
	 * but for SQL Server, "lhs COLLATE SQL_Latin1_General_CP1_CS_AS = rhs"
	 *
	 * @param leftHandSide Left-hand side of comparison
	 * @param operator SQL operator (e.g., '=')
	 * @param rightHandSide Right-hand side of comparison
	 * @return SQL comparing the two String values
	 */
	public String getStringComparisonExpression(String leftHandSide, String operator, String rightHandSide) {
		// No spaces are added, so operator must carry its own spacing, such as " = ".
		return new StringBuilder(leftHandSide.length() + operator.length() + rightHandSide.length())
				.append(leftHandSide).append(operator).append(rightHandSide).toString();
	}

	/**
	 * Returns SQL CASE function as specified.
	 *
	 *  Returns elseExpr if ifThenExprs is empty.
	 *  Handles cases that are too long for some databases.
	 *
	 * @param switchOnExpr Expression used as condition for test
	 * @param ifThenExprs List of pairs of expressions. If the first expression is true, return the second.
	 * @param elseExpr Expression to return if no previous expression is true
	 */
	public String getSqlCaseFunction(String switchOnExpr, List<Pair<String, String>> ifThenExprs, String elseExpr) {
		// Handle empty list...
		if (ifThenExprs.size() == 0) {
			// With no WHEN entries, elseExpr is returned bare, without the surrounding parentheses
			// or CASE.
			return elseExpr;
		}

		// Handle too-long list. Note: may not be properly encapsulated for nested CASE statements.
		if (ifThenExprs.size() > getMaximumItemsForCaseClause()) {
			// Entries past the limit become a nested CASE that serves as this one's ELSE, and the
			// first max entries stay here. Order is kept, so the first matching WHEN still wins,
			// as in a flat CASE. For example, 2500 entries with a limit of 1000 give three nested
			// levels of 1000, 1000 and 500. Each level repeats switchOnExpr.
			elseExpr = getSqlCaseFunction(switchOnExpr, ifThenExprs.subList(getMaximumItemsForCaseClause(), ifThenExprs.size()), elseExpr);
			ifThenExprs = ifThenExprs.subList(0, getMaximumItemsForCaseClause());
		}

		// Normal case
		StringBuilder sql = new StringBuilder(ifThenExprs.size() * 30);
		sql.append("( ").append("CASE").append(' ').append(switchOnExpr);
		for (Pair<String, String> ifThenExpr : ifThenExprs) {
			sql.append(" WHEN ").append(ifThenExpr.getA()).append(" THEN ").append(ifThenExpr.getB());
		}
		sql.append(" ELSE ").append(elseExpr).append(" END )");
		return sql.toString();
	}

	/**
	 * Returns SQL to add an index for the specified table and field.
	 * If the DataValidator option do not allow indexing, returns null.
	 *
	 * @param tableName normal (unescaped) tabe name
	 * @param fieldName normal (unescaped) field name
	 * @param validator validator for field in table
	 */
	public String getSqlAddIndex(String tableName, String fieldName, DataValidator validator) {
		// A null return means no index should be created, and callers must handle it.
		if (validator == null || !validator.shouldIndex) {
			return null;
		}

		return getSqlAddIndex(tableName, fieldName);
	}

	/**
	 * Returns SQL to add an index for a string field in the specified table and field.
	 *
	 * @param tableName normal (unescaped) tabe name
	 * @param fieldName normal (unescaped) field name
	 * @param validator validator for field in table
	 */
	public String getSqlAddStringIndex(String tableName, String fieldName, DataValidator validator) {
		return getSqlAddIndex(tableName, fieldName, validator);
	}

	/**
	 * Returns SQL to add an index for the specified table and one or more fields.
	 *
	 * @param tableName normal (unescaped) table name
	 * @param fieldNames normal (unescaped) field names
	 */
	public String getSqlAddIndex(String tableName, String... fieldNames) {
		// At least one field is required; an index with no columns cannot be built.
		if (fieldNames.length == 0) {
			throw new IllegalArgumentException("Must specify a field name!");
		}

		DialectTable table = new DialectTable(this, tableName);

		// All field names are joined with "_" into one index name. For example, fields a and b on
		// table t give "idx_t_a_b".
		String indexName = getNormalizedIndexName(tableName, Joiner.on("_").join(fieldNames));
		

		ArrayList<String> fields = Lists.newArrayListWithCapacity(fieldNames.length);
		for (String fieldName : fieldNames) {
			fields.add(table.getField(fieldName));
		}
		// Columns are listed in the order given, which sets the index column order.
		return "CREATE INDEX " + indexName + " ON " + table + " ( " + Joiner.on(", ").join(fields) + " )";
	}

	/**
	 * Returns SQL to add an index for a string field in the specified table and field.
	 *
	 * @param tableName normal (unescaped) table name
	 * @param fieldName normal (unescaped) field name
	 */
	public String getSqlAddStringIndex(String tableName, String fieldName) {
		return getSqlAddIndex(tableName, fieldName);
	}

	/**
	 * Returns SQL expression (e.g., "SUM( field )") for sum function.
	 */
	public String getSqlSumFunction(String field) {
		return "SUM(" + field + ")";
	}

	/**
	 * Returns SQL expression (e.g., "MAX( field )") for max function.
	 */
	public String getSqlMaxFunction(String field) {
		return "MAX(" + field + ")";
	}

	/**
	 * Returns SQL expression (e.g., "MIN( field )") for min function.
	 */
	public String getSqlMinFunction(String field) {
		return "MIN(" + field + ")";
	}

	/**
	 * Returns SQL expression (e.g., "COUNT( field )") for count function.
	 */
	public String getSqlCountFunction(String field) {
		return "COUNT(" + field + ")";
	}

	/**
	 * Returns SQL function to round the expression, which may be a literal.
	 */
	public String getSqlRoundFunction(String expr) {
		return "ROUND(" + expr + ")";
	}

	/**
	 * Returns SQL function (e.g., "( CASE (expr) WHEN (rhs) THEN (equalValue) ELSE (unequalValue) END )")
	 * that returns equalValue if the lhs is equal to the rhs, and unequalValue otherwise.
	 *
	 * @param lhs left-hand side expression (SQL expression)
	 * @param rhs right-hand side expression (SQL expression)
	 * @param equalValue value to return if lhs is equal to rhs
	 * @param unequalValue value to return if lhs is not equal to rhs
	 * @return SQL expression to return the specified values
	 */
	public String getSqlConditionalFunction(String lhs, String rhs, String equalValue, String unequalValue) {
		// This is a simple CASE that compares by equality. A NULL lhs never equals rhs, so it
		// yields unequalValue.
		return "(CASE (" + lhs + ") WHEN (" + rhs + ") THEN (" + equalValue + ") ELSE (" + unequalValue + ") END)";
	}

	/**
	 * Returns SQL function (e.g., "( CASE WHEN (expression) THEN (trueValue) ELSE (falseValue) END )")
	 * that returns trueValue if expr is true, and falseValue otherwise.
	 *
	 * @param expr boolean expression
	 * @param trueValue true value
	 * @param falseValue false value
	 * @return SQL expression returning trueValue or falseValue, depending on boolean expr
	 */
	public String getSqlConditionalFunction(String expr, String trueValue, String falseValue) {
		return "(CASE WHEN (" + expr + ") THEN (" + trueValue + ") ELSE (" + falseValue + ") END)";
	}

	/**
	 * Returns SQL expression (e.g., "IFNULL( expr , nullValue)") that returns nullValue if expr is null.
	 *
	 * @param expr SQL expression to test for null
	 * @param nullValue SQL expression to return if expr is null
	 */
	public String getSqlNullValueFunction(String expr, String nullValue) {
		return "IFNULL(" + expr + "," + nullValue + ")";
	}

	/**
	 * Returns SQL expression (e.g., "TRIM( string )") that returns the string with leading and trailing white space removed.
	 *
	 * If expr is null, is database-dependent whether it returns an empty string or null.
	 *
	 * @param expr SQL expression to trim
	 * @return SQL expression for expr with leading and trailing whitespace removed.
	 */
	public String getSqlTrimFunction(String expr) {
		return "TRIM(" + expr + ")";
	}

	/**
	 * Returns SQL expression (e.g., "LENGTH(string)") that returns the length of the string.
	 *
	 * @param expr String expression
	 * @return Integer expression of string length
	 */
	public String getSqlLengthFunction(String expr) {
		return "LENGTH(" + expr + ")";
	}

	/**
	 * Returns SQL expression (e.g., "LEFT(string, 5)") that returns up to the left five characters of the string.
	 *
	 * @param expr          Expression to evaluate
	 * @param numChars      Maximum number of characters to return
	 */
	public String getSqlLeftFunction(String expr, String numChars) {
		return "LEFT(" + expr + "," + numChars + ")";
	}

	/**
	 * Converts a UNIX date (i.e., number of seconds since the Epoch, January 1, 1970 UTC)
	 * into a datetime value (accurate to the second).
	 */
	public String getSqlConvertUnixSecondsToDateTime(String secsExpr) {
		// The offset is divided by 1000L, treating it as milliseconds and converting it to
		// seconds; integer division truncates any remainder. The adjusted seconds are then added
		// to the epoch datetime.
		String sqlSecs = secsExpr + "-" + DatabaseUtils.UNIX_EPOCH_TIMEZONE_OFFSET/1000L;	// Convert timezone offset to seconds
		return getSqlAddSeconds(getDatetimeConstant(UtcDateUtils.UNIX_DATE_EPOCH), sqlSecs);
	}

	/**
	 * Deletes the table.
	 *
	 * Works for both temporary and persistent tables, although database-specific
	 * modifications to the DROP command are necessary for temporary tables.
	 */
	public void deleteTable(DatabaseConnection db, String tableName, boolean isTemporary) throws SQLException {
		// Drop table
		if (isTemporary) {
			// tableName is inserted verbatim, with no escaping.
			db.executeStatement("DROP TEMPORARY TABLE " + tableName);
		}
		else {
			db.executeStatement("DROP TABLE " + tableName);
		}
	}

	/**
	 * Get the set of tables in the database.
	 *
	 * When upgrading the database, it may be necessary to get the names of tables that have not
	 * yet been created, or created tables that are no longer used.
	 */
	public Set<String> getTables(DatabaseConnection db) throws SQLException {
		HashSet<String> result = new HashSet<String>(30);	// Guess an initial size
		ResultSet rs = getTablesResultSet(db);
		try {
			while (rs.next()) {
				String table = rs.getString("TABLE_NAME");
				// Only names accepted by isNormalTableName are kept. After normalization, names
				// that differ only in case or qualifier collapse into one set entry.
				if (DatabaseConnection.isNormalTableName(table))
					result.add(getNormalizedTableName(table));
			}
		} finally {
			// Closed in finally so the metadata cursor is released even when reading a row throws.
			rs.close();
		}
		return result;
	}

	/**
	 * Get ResultSet listing all tables in the database
	 */
	protected ResultSet getTablesResultSet(DatabaseConnection db) throws SQLException {
		return db.getConnection().getMetaData().getTables(null, null, null, new String[] {"TABLE"});
	}

	/**
	 * Execute the insert command, with automatic generation of identifiers.
	 *
	 * Executes the prepared statement, which may use the outdated INSERT_PRIMARY_ID macro.
	 *
	 * By default, executes the statement against the JDBC connection.  However, some
	 * databases (SQL Server) may have opaque identifiers that cannot be determined
	 * with standard JDBC; in this case, the statement is modified so the ID can be
	 * extracted (generally by appending a select-like statement to the end of the statement).
	 *
	 * @param db active database connection
	 * @param tableNameRoot name of table to be inserted - important for SQL Server
	 * @param primaryKeyField name of the primary key for the table - important for SQL Server
	 * @param sqlInsert the prepared statement for the insert command
	 */
	public void executeInsertWithAutoIncrementId(DatabaseConnection db, String tableNameRoot,
			String primaryKeyField, String sqlInsert) throws SQLException {

		// The default ignores tableNameRoot and primaryKeyField.
		db.executeStatement(sqlInsert);
	}

	/**
	 * Generates database-specific requirements necessary for each connection.
	 *
	 * This method is called after the connection has been wrapped in a database connection; 
	 * however, it may also be called at other times to adjust the Java Connection so that
	 * it matches that state of newly-created database connections.
	 *
	 */
	public void prepareNewConnection(DatabaseConnection db) throws SQLException {
		// Default implementation does nothing, as most databases don't need this ability.
	}

	/**
	 * Checkpoints the database.  Call this method periodically to flush all lingering changes
	 * to disk and clean up outdated log files.
	 */
	public void checkpoint(DatabaseConnection db) throws SQLException {
		// Generally, do nothing
	}

	/**
	 * Shuts down the database.
	 */
	public void shutdown(DatabaseConnection db) throws SQLException {
		// Generally, do nothing
	}

	/***************************************************************************************************************************
	 * Functions that do that same thing for all SQL versions
	 ***************************************************************************************************************************/

	/**
	 *  Returns an expression that is true if and only if the specified string is contained
	 *  within the left-hand side expression.
	 *
	 *  This method understands the various wildcards supported by the database,
	 *  including wrapping an entire expression with %.
	 */
	public final String getSqlContainsString(String sqlExpr, String substring) {
		// Does the substring start and end with a wildcard? Remove if so
		if (substring.length() >= 2 && substring.charAt(0) == '%' && substring.charAt(substring.length() - 1) == '%') {
			// Exactly one leading and one trailing % are removed, and only when both are present.
			// "%abc" is kept, "%%a%%" becomes "%a%", and a lone "%" is passed on unchanged.
			substring = substring.substring(1, substring.length() - 1);
		}

		// If the substring becomes zero-length, then it trivially matches
		if (substring.length() == 0) {
			// "%%" or an empty substring matches every row, so no LIKE-style test is generated.
			return getSqlConstantTrue();
		}

		return getSqlContainsStringNonTrivial(sqlExpr, substring);
	}

	/**
	 * This method must be overridden by subclasses
	 * to implement getSqlContainsString
	 *
	 * @param sqlExpr SQL expression (e.g., string of field name)
	 * @param substring non-null, non-empty substring
	 * @return SQL expression that is true if sqlExpr contains substring
	 */
	protected abstract String getSqlContainsStringNonTrivial(String sqlExpr, String substring);

	/**
	 *  Sets the maximum number of rows that may be returned for a statement.  The database
	 *  or JDBC driver may return the maximum rows in the set.
	 *
	 *  Databases or JDBC drivers that don't have a way to do this may alternatively modify
	 *  the query string.
	 *
	 *  This functionality may not be supported in all databases or JDBC drivers.
	 *
	 *  @return Modified SQL query, if needed.
	 */
	public String setMaxRows(Statement statement, String query, int rows) {
		try {
			// A driver that rejects the limit only produces a warning. The query comes back
			// unchanged, so the caller may then receive more rows than asked. In JDBC, 0 means no
			// limit.
			statement.setMaxRows(rows);
		}
		catch (SQLException sqe) {
			LOG.warn("Exception setting row limit on statement.", sqe);
		}
		return query;
	}


	/**
	 *  True if the dialect's JDBC driver supports executeUpdate() on SELECT statements.
	 */
	public boolean getDriverSupportsExecuteUpdate() {
		return true;
	}

	/**
	 *  True if this exception is benign to ignore.
	 *
	 *  This method is useful when creating tables and constraints; sometimes
	 *  the operation may fail because the constraint/table/etc. already exists.
	 *
	 *  The <code>IDatabaseBuilderService</code> implementation must override
	 *  this method to ensure that benign exceptions are properly encoded.
	 */
	public boolean isBenignError(SQLException sqle) {
		// By default every SQLException is treated as a real failure.
		return false;
	}

	/**
	 * Returns the last autogenerated key that was created for an inserted row.
	 * Called after a nonprepared statement is executed to obtain the ID.
	 * This method is used by the method <code>DatabaseConnection.executeUpdateReturningKey()</code>.
	 *
	 * @param db  database connection
	 * @param tableNameEscaped the table that was inserted
	 * @param stmt the statement that was executed
	 */
	public Integer getLastKey(DatabaseConnection db, String tableNameEscaped, Statement stmt) throws SQLException {
		// NOTE: This implementation is not accurate in all database implementations. If problems occur for one of the
		// smaller databases, override and use a more accurate mechanism. This default is OK for most databases...
		ResultSet rs = stmt.getGeneratedKeys();
		// Only the first column of the first generated-key row is read, and null is returned when
		// there is none. The result set is closed even if reading throws.
		try {
			if (!rs.next())
				return null;
			// getInt returns 0 for an SQL NULL key.
			return rs.getInt(1);
		} finally {
			rs.close();
		}
	}

	/**
	 * Casts the fieldname to an int.
	 * By default, the fieldname is returned unchanged.
	 */
	public String getCastVarcharToInt(String fieldname) {
		return fieldname;
	}

	/**
	 * Casts the SQL expression to a VARCHAR
	 */
	public String getCastIntToVarchar(String sqlExpression) {
		return "CAST( " + sqlExpression + " AS VARCHAR )";
	}

	/**
	 * Convert the column value from the database into a presumed class, either an <code>Integer</code>,
	 * a <code>String</code>, or a <code>Date</code>.
	 * <p>
	 * <em>Do not override.</em> Override <code>convertSqlToDate()</code> or <code>convertSqlToInteger()</code>
	 * instead.
	 *
	 * @param obj    obj input object
	 * @param type   class that represents the target type of the object (e.g., <code>String.class</code>)
	 */
	public Object convertSql(Object obj, Class<?> type) {
		if (type == Integer.class)
			return convertSqlToInteger(obj);
		if (type == String.class)
			return convertSqlToString(obj);
		if (type == Character.class) {
			// Only the first character is kept, so the value must be non-null and non-empty, or
			// this throws.
			return convertSqlToString(obj).charAt(0);
		}
		if (type == Date.class)
			return convertSqlToDate(obj);

		// Types not listed, including Boolean, throw here. Booleans go through convertSqlToBoolean
		// instead.
		throw new DataModelNotSupportedException("convertSql: Unknown target type: " + type.getName());
	}

	/**
	 * Convert the object from the database into an boolean value.
	 *
	 * @param obj    obj input object
	 */
	public boolean convertSqlToBoolean(Object obj) {
		if (obj == null)
			return false;
		if (obj instanceof Boolean)
			return (Boolean) obj;
		// Some SQL servers obfuscate booleans like this
		if (obj instanceof Number) {
			// intValue() truncates first, so 0.5 reads as false.
			return ((Number) obj).intValue() != 0;	// Nonzero is true, zero is false
		}
		// Any other non-null object is true when its text is non-empty, so the text "0" or "false"
		// counts as true.
		return obj.toString().length() > 0;
	}

	/**
	 * Convert the object from the database into a date value.
	 *
	 * Never call this method directly, as getColumnValue() must handle normal nulls
	 *
	 * @param obj obj input object
	 */
	public Date convertSqlToDate(Object obj) {
		if (obj == null)
			return null;
		// JDBC 4.2 drivers (MySQL's) may read a DATETIME as LocalDateTime, in the JVM's time zone
		if (obj instanceof LocalDateTime)
			obj = Timestamp.valueOf((LocalDateTime) obj);
		// If obj is Date, everything is okay
		if (obj instanceof Date)
			return UtcDateUtils.convertToUTC((Date) obj);
		// Handle potential casts for different databases
		if (obj instanceof Number) {
			// Treat the number as a timestamp
			return UtcDateUtils.UTC(((Number) obj).longValue());
		}

		LOG.fatal("Unable to convert SQL date: " + obj.getClass() + ": " + obj);

		// An unconvertible value is logged and mapped to the epoch instead of throwing, so callers
		// always receive a date.
		return UtcDateUtils.UNIX_DATE_EPOCH;
	}

	/**
	 * Convert the object from the database into an <code>Integer</code> value.  If the input value is not a valid
	 * integer, then <code>-1</code> is returned.
	 *
	 * @param obj    obj input object
	 */
	public Integer convertSqlToInteger(Object obj) {
		if (obj instanceof Integer)
			return (Integer) obj;
		// Other numbers are narrowed by intValue(), so 3.9 becomes 3 and a Long outside int range
		// wraps.
		if (obj instanceof Number)
			return ((Number) obj).intValue();

		// "null" values for integers are treated as null, perhaps incorrectly
		if (obj == null)
			return null;
		LOG.fatal("Unable to convert SQL integer: " + obj.getClass() + ": " + obj);
		// -1 marks an unconvertible value; null input still returns null.
		return -1;
	}

	/**
	 * Convert the object from the database into a String value.
	 * This method assumes that null values should be treated as null.
	 *
	 * @param obj obj input object
	 */
	public String convertSqlToString(Object obj)
	{
		return convertSqlToString(obj, false);
	}

	/**
	 * Convert the object from the database into a String value.
	 *
	 * @param obj                    as read from SQL
	 * @param treatNullAsEmptyString if true, returns an empty string instead of null
	 */
	public String convertSqlToString(Object obj, boolean treatNullAsEmptyString) {

		if (obj == null)
			return treatNullAsEmptyString ? "" : null;
		return obj.toString();
	}

	/**
	 * This method maps JDBC data types to our four simple types: string, integer, date, and boolean.
	 *
	 * The method must also be database-independent as it is called from somewhere other than a database-specific
	 * method, though the exact conversion rules may differ.
	 *
	 * The number-matching rules are based on the assumption in JDBC that the following calls:
	 * <br>
	 * <pre><code>
	 * ResultSet r;
	 * int     value = r.getInt(col);
	 * columnValueSet.addValue(opa, tableAlias, nameAlias, value, r);
	 * </code></pre>
	 * must now be converted to this call so that there is no loss of information:
	 * <br>
	 * <pre><code>
	 * ResultSet r;
	 * Object value = getColumnValueObject(r, col);
	 * columnValueSet.addValue(opa, tableAlias, nameAlias, value, r);
	 * </code></pre>
	 *
	 * The difference in behavior is as follows:  With <code>ResultSet.getInt()</code>, NULL values in the result set
	 * are converted to an arbitrary value (usually 0) if not explicitly checked.  In order to maintain this behavior
	 * while using this method, we must return Java's <code>null</code> value.  Since we are now using
	 * the <code>getColumnValueObject()</code> and checking if a NULL was in the column set *before* this method is
	 * called, it is not necessary to mark NULL.
	 *
	 * @param  obj   regular data type
	 */
	public Object convertJdbcToSimpleType(Object obj) {
		if (obj == null)
			return null;
		// okay if it's a numeric or string type
		if (obj instanceof Number || obj instanceof String)
			return obj;
		// okay if it's a date type
		if (obj instanceof Date || obj instanceof LocalDateTime)
			return convertSqlToDate(obj);

		String clazzName = obj.getClass().getName();

		// Any other type, including Boolean, is logged and returned as its toString(), so
		// Boolean.TRUE becomes "true". java.sql.Timestamp is a Date subclass and takes the date
		// branch above.
		LOG.fatal("Unable to convert SQL data type; reverting to string: " + clazzName + ": " + obj);

		// Set to string for now, since it's the least restrictive.
		return obj.toString();
	}

	/**
	 * Gets an expression to apply the IN operator to an expression.
	 *
	 * @param expression the expression for which the IN expression is sought
	 * @param expressions the constants to apply the IN operator to
	 */
	public String getSqlInExpressions(String expression, List<String> expressions) {
		// Handle empty list
		if (expressions.size() == 0) {
			// An empty list gives the FALSE constant, because "x IN ()" is not valid SQL and an
			// empty set matches nothing.
			return getSqlConstantFalse();
		}

		// Handle larger-than-parameter lists by splitting into multiple IN clauses
		if (expressions.size() > getMaximumItemsForInClause()) {
			// A list over the limit is split into chunks of at most max items, each run through
			// the normal path below, and the chunks are joined with OR. For example, 4500 items
			// with a limit of 2000 give "(x IN (2000 items) OR x IN (2000 items) OR x IN (500
			// items))".
			List<String> clauses = Lists.newArrayList();

			int max = getMaximumItemsForInClause();
			while (expressions.size() > max) {
				clauses.add(getSqlInExpressions(expression, expressions.subList(0, max)));
				expressions = expressions.subList(max, expressions.size());
			}
			if (expressions.size() > 0)
				clauses.add(getSqlInExpressions(expression, expressions));
			return "(" + Joiner.on(" OR ").join(clauses) + ")";
		}

		// Build the output
		StringBuilder out = new StringBuilder(expression);
		out.append(" IN (");
		out.append(Joiner.on(", ").join(expressions));
		out.append(")");
		return out.toString();
	}

	/**
	 * Gets an expression to apply the IN operator to an expression (with a set of strings for the constants)
	 *
	 * Equivalent to <code>(expr IN getStringConstant(c1), getStringConstant(c2), ...)</code>
	 */
	public String getSqlInStrings(String expression, List<String> values) {
		final IDatabaseDialect theDialect = this;
		Function<String, String> escapeStrings = new Function<String, String>() {
			public String apply(String value) {
				return theDialect.getStringConstant(value);
			}
		};

		// Lists.transform is a lazy view. getStringConstant runs each time an element is read,
		// which happens while the IN clauses are joined.
		return getSqlInExpressions(expression, Lists.transform(values, escapeStrings));
	}

	/**
	 * Gets an expression to apply the IN operator to an expression (with a set of integers for the constants)
	 *
	 * Equivalent to <code>(expr IN getIntegerConstant(c1), getIntegerConstant(c2), ...)</code>
	 */
	public String getSqlInIntegers(String expression, List<Integer> values) {
		final IDatabaseDialect theDialect = this;
		Function<Integer, String> escapeIntegers = new Function<Integer, String>() {
			public String apply(Integer value) {
				return theDialect.getIntegerConstant(value);
			}
		};

		// Values must not contain null, because unboxing for getIntegerConstant(int) would throw.
		return getSqlInExpressions(expression, Lists.transform(values, escapeIntegers));
	}

	/**
	 *  Converts SELECT statements without tables into SQL.
	 *
	 */
	// May need to override
	public String getSqlSelectWithoutTables(String selectExpression) {

		return selectExpression;
	}


	/**
	 * Determine if the database field is a string.
	 *
	 * @param dataType input data type
	 *
	 */
	protected boolean isStringField(Class dataType)
	{
		// Character fields count as strings as well.
		if (dataType.equals(String.class) || dataType.equals(Character.class))
			return true;

		return false;
	}

	/**
	 * Listing triggers needs each database's own catalog query; null tells the caller that this
	 * dialect does not list them.
	 */
	public List<TriggerDetails> getTriggers(DatabaseConnection connection) throws SQLException {
		return null;
	}

	/**
	 * A dialect whose database needs no upkeep of its own runs no periodic tasks.
	 */
	public Collection<? extends IPeriodicTask> createPeriodicTasks() {
		return Collections.emptyList();
	}

	/**
	 * Counts the rows of the FROM and WHERE part of a select: a number on every database, above
	 * zero when the select is non-empty.
	 */
	public String getSqlCheckIfExist(String baseSelect) {
		return "SELECT COUNT(*)" + baseSelect;
	}

	/**
	 * Only the embedded database is backed up by the server itself; a database server of its own
	 * is backed up by its own tools, so this does nothing.
	 */
	public void backup(DatabaseConnection connection) throws SQLException {
	}
}
