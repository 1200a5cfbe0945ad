package com.welvitro.database;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.Pair;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.lang.reflect.Method;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashSet;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Dialect for Oracle databases.
 * 
 */
public class DatabaseDialectOracle extends DatabaseDialectBase {

	private static final Log log = LogFactory.getLog( DatabaseDialectOracle.class );
	
	private static final int ERR_TABLE_OR_VIEW_NOT_EXIST = 942;
	private static final int ERR_DUPLICATE_OBJECT_NAME = 955;
	private static final int ERR_COLUMN_NOT_MODIFIED = 1442;

	/**
	 * the length enforced by Oracle.
	 */
	static final int ORACLE_MAX_CHARS_IN_IDENTIFIER = 30;
	private static final String STANDARD_INTEGER_DATA_TYPE = "NUMBER(10)";

	private static final String NUMBER_TYPE = "oracle.sql.NUMBER";
	
	private static final Set<String> DATE_TYPES = new HashSet<String>(3);
	
	static {
		DATE_TYPES.add("oracle.sql.TIMESTAMP");
		DATE_TYPES.add("oracle.sql.DATE");
		DATE_TYPES.add("oracle.sql.TIME");
	}
	
	/**
	 * A cache of table name normalizations, since Oracle's maximum of 30 letters can be an easy limit to exceed.
	 */
	private static final ConcurrentHashMap<String, String> TABLE_NAME_CACHE = new ConcurrentHashMap<String, String>(30);
	/**
	 * A cache of table name normalizations used when building field names.
	 */
	private static final ConcurrentHashMap<String, String> TABLE_NAME_FOR_FIELDS_CACHE = new ConcurrentHashMap<String, String>(30);
	/**
	 * A cache for field names, which can quickly exceed the limit of 30.
	 */
	private static final ConcurrentHashMap<Pair<String, String>, String> FIELD_NAME_CACHE = new ConcurrentHashMap<Pair<String, String>, String>(300);
	
	/**
	 * Maximum length for strings, when there are big string indexes (i.e. nls_sort functional indexes).
	 * When big strings are required but indexes are not a concern, use {@link #getMaximumBigStringLength()}.
	 */
	private static final int MAX_BIG_STRING_LENGTH_KNOWN_GOOD = 1023;
	/**
	 * Maximum number of items in an IN () clause.
	 */
	private static final int MAX_ITEMS_IN_ORACLE_LIST = 1000;
	/**
	 * The maximum number of when-then-else items in a case statement.
	 */
	private static final int MAX_ITEMS_IN_ORACLE_CASE_CLAUSE = 120;
	/**
	 * Upper bound applied to the maximum string length reported by the driver.
	 */
	private static final int BIG_STRING_LENGTH_TOP_LIMIT = 16384;
	/**
	 * Enough space to hold a number, like a RecordID.
	 */
	private static final int MAX_LENGTH_STRING_REPRESENTING_INTEGER = 30;

	/*
	 * Integer constants, used as default values when reading scalar results.
	 */
	private static final Integer ZERO = 0;
	private static final Integer NEGATIVE_ONE = -1;

	/**
	 * Finds the separator between consecutive INSERT statements in a batch of inserts.
	 */
	private static final Pattern patternInsertSeparator = Pattern.compile( " VALUES \\(.*?\\)(;\n)INSERT INTO ", Pattern.MULTILINE | Pattern.DOTALL );
	
	public DatabaseDialectOracle( Connection jdbcConnection ) {
		super( jdbcConnection );

		try {
			// The reflection lookup runs once per JVM. A missing Oracle driver makes the dialect
			// unusable, so the error is rethrown unchecked.
			ReflectedCalls.initOracleReflection();
		}
		catch ( Exception e ) {
			throw new RuntimeException( "Error loading Oracle drivers.", e );
		}
	}

	public static Connection getTestConnection( String host, int port, String user, String password, String sid ) throws SQLException {
		try {
			Class.forName( "oracle.jdbc.driver.OracleDriver" ).newInstance();
		}
		catch ( Exception e ) {
			log.error( "Error getting test connection: ", e );
			// A missing driver class gives null rather than an exception, so callers must check
			// for null.
			return null;
		}

		Connection connection = DriverManager.getConnection( "jdbc:oracle:thin:@" + host + ":"
				+ port + "/" + sid, user, password );
		log.info( "ORACLE DATABASE VERSION NUMBER: " + connection.getMetaData().getDatabaseProductVersion() );
		log.info( "ORACLE DRIVER VERSION NUMBER: " + connection.getMetaData().getDriverVersion() );
		log.info( "ORACLE MAX STRING LENGTH (reported): " + connection.getMetaData().getMaxCharLiteralLength() );
		log.info( "ORACLE MAX STRING LENGTH (computed): " + getMaximumBigStringLength(connection) );
		return connection;
	}

	@Override
	public int getMaximumColumnNameLength(){
		return ORACLE_MAX_CHARS_IN_IDENTIFIER;
	}
	
	@Override
	public int getMaximumItemsForInClause() {
		return MAX_ITEMS_IN_ORACLE_LIST;
	}

	@Override
	public int getMaximumItemsForCaseClause() {
		return MAX_ITEMS_IN_ORACLE_CASE_CLAUSE;
	}

	@Override
    protected ConcurrentHashMap<String, String> getNormalizedTableNameCache(){
		return TABLE_NAME_CACHE;
	}

	@Override
    protected ConcurrentHashMap<Pair<String, String>, String> getNormalizedFieldNameCache(){
        return FIELD_NAME_CACHE;
    }

	@Override
	public String getNormalizedTableNameNoCache( String tableName ) {
		return getNormalizedTableNameNoCache(tableName, true);
	}

	@Override
	protected ConcurrentHashMap<String, String> getNormalizedTableNameForFieldsCache(){
		return TABLE_NAME_FOR_FIELDS_CACHE;
	}

	@Override
	public String getNormalizedTableNameForFieldsNoCache( String tableName ) {
		return getNormalizedTableNameNoCache(tableName, false);
	}

	private String getNormalizedTableNameNoCache(String tableName, boolean escapeReservedWords ) {
		// make sure it is not one of the reserved words
		tableName = super.getNormalizedTableNameNoCache(tableName);
		if (escapeReservedWords && ("user".equals( tableName ) || "group".equals( tableName ) || "comment".equals( tableName ) )) {
			tableName = "collab" + tableName;
		}
		// The vowels are stripped after the "collab" prefix is added, so the prefix counts toward
		// the 15-character threshold. Example: "collabreviewparticipant" (23 chars) becomes
		// "cllbrvwprtcpnt". Only lower-case a, e, i, o, u are removed.
		if ( tableName.length() > 15 ) {
			tableName = StringUtils.replaceChars( tableName, "aeiou", null );
		}
		return tableName;
	}
	
	/**
	 * Create a valid index name for a string index.
	 * @param tableName	raw name our consumers think is the name of the table.
	 * @param fieldName	raw name our consumers think is the name of the field.
	 * @return a valid index name for use as a database object.
	 */
	@Override
	public String getNormalizedStringIndexName(String tableName, String fieldName) {
		String normalTable = getNormalizedTableNameForFields(tableName);
		// The field-name form of the table name is used, so reserved-word table names do not get
		// the "collab" prefix here.
		return getEscapedDatabaseObjectName("idx_" + normalTable + "_" + fieldName + "_ci");
	}

	/**
	 * Return a quoted version of the database object name, shortened to fit
	 * Oracle's identifier length limit.
	 * @param idealObjectName the non-escaped object name we would like to use. 
	 * @return the escaped object name we can actually use.  
	 */
	public String getEscapedDatabaseObjectName( String idealObjectName){
		// Quoted identifiers are case-sensitive in Oracle, so this name must always be referred to
		// in this quoted form. The length passed in is Oracle's 30-character limit.
		return "\"" + Strings.getUniqueShortString(idealObjectName, ORACLE_MAX_CHARS_IN_IDENTIFIER) + "\"";
	}
	
	public int getMaximumLimit() {
		return 999999;
	}

	/**
	 * Get the SQL expression representing the constant 'true'. Must be
	 * overridden because Oracle does not have a built-in constant.
	 */
	@Override
	public String getSqlConstantTrue(){
		return "1=1";
	}
	
	/**
	 * Get the SQL expression representing the constant 'false'. Must be
	 * overridden because Oracle does not have a built-in constant.
	 */
	@Override
	public String getSqlConstantFalse(){
		return "1=2";
	}

	public String getStringConstant( String constant ) {
		// Single quotes are doubled, for example it's becomes 'it''s'.
		return "'" + StringUtils.replace( constant, "'", "''" ) + "'";
	}

	@Override
	public String getDateConstant( Date date ) {
		// The format mask must match the text produced by the base class's date constant,
		// including the hyphens between the time parts.
		return "TO_TIMESTAMP(" + super.getDateConstant(date) + ", 'YYYY-MM-DD HH24-MI-SS')";
	}
	
    private static final String[] REGEX_PATTERN_SPECIAL_CHARS = 
    { "^", "$", "*", "?", "+", "{", "}", "[", "]", ":", "|", "(", ")", "." };

	/**
	 * Matches the substring case-insensitively with REGEXP_LIKE, escaping the
	 * regular expression special characters in it first.
	 */
	@Override
	protected String getSqlContainsStringNonTrivial( String sqlExpr, String substring ) {
		// Backslashes are escaped first; otherwise the backslashes added for the other special
		// characters would be doubled. Example: "a+b" becomes REGEXP_LIKE(expr,'a\+b','i').
		String escaped = StringUtils.replace( substring, "\\",  "\\\\" );
		for ( String ch : REGEX_PATTERN_SPECIAL_CHARS ) {
			escaped = StringUtils.replace( escaped,  ch, "\\" + ch );
		}
		
		return "REGEXP_LIKE(" + sqlExpr + "," + getStringConstant( escaped ) + ",'i')";
	}
	
	@Override
	public String getDatetimeConstant( Date date ) {
		// just call the standard method
		return getDateConstant( date );
	}

	public String getDateDiffInSecondsExpression( String laterDate, String earlierDate ) {
		// The difference of two timestamps is an interval, so sum up its
		// parts converted to seconds.
		String interval = "("+laterDate +"-" + earlierDate+")";
		// Example: an interval of 1 day 2 h 3 min 4 s gives 86400 + 7200 + 180 + 4 = 93784
		// seconds.
		String daysDiff = "EXTRACT(DAY FROM " + interval + ")*86400";
		String hoursDiff = "EXTRACT(HOUR FROM " + interval + ")*3600";
		String minsDiff = "EXTRACT(MINUTE FROM " + interval + ")*60";
		String secsDiff = "EXTRACT(SECOND FROM " + interval + ")";
		return "("+daysDiff+"+"+hoursDiff + "+" + minsDiff+"+"+secsDiff+")";
	}

	/** 
	 * Get the SQL modulo function expression, returning an integer,
	 * that does Dividend mod Divisor.
	 * @param dividend 
	 * @param divisor
	 * @return the SQL function call computing dividend mod divisor. 
	 */
	public String getModuloFunction(String dividend, String divisor){
		return "MOD(("+dividend+"),("+divisor+"))";
	}
	
	@Override
	public String getSqlNullValueFunction( String expr, String nullValue ) {
		return "NVL(" + expr + "," + nullValue + ")";
	}

	@Override
	public String getSqlLengthFunction( String expr ) {
		// LENGTH returns null when there is no data in the cell,
		// so use NVL to default to 0.
		return getSqlNullValueFunction( "LENGTH(" + expr + ")", "0" );
	}

	/**
	 * Oracle treats the empty string as NULL, so in order to get reasonable
	 * compares to string constants, both sides get ':' appended with the
	 * concatenate operator, forcing Oracle to handle "" as a string
	 * instead of NULL.
	 */
	public String getStringComparisonExpressionx( String leftHandSide, String operator, String rightHandSide ) {
		return prepStringForCompare(leftHandSide, true) + operator + prepStringForCompare(rightHandSide, true);
	}

	/**
	 * Get a text string expression for the comparison of the 2 arguments,
	 * handling Oracle's treatment of the empty string as NULL.
	 */
	@Override
	public String getStringComparisonExpression( String leftHandSide, String operator, String rightHandSide ) {
		// Only "=" gets the shortcuts below. Every other operator always gets the ':' suffix on
		// both sides.
		boolean nullHandlingRequired = true;
		if ( operator.equals( "=" ) ) {
			if ( isEmptyStringConstant(leftHandSide) ) {
				// Comparing to the empty string is a NULL check in Oracle.
				return '(' + rightHandSide + ") IS NULL";
			}
			else if ( isEmptyStringConstant(rightHandSide) ) {
				return '(' + leftHandSide + ") IS NULL";
			}
			else if (isDefinitelyStringConstant(leftHandSide) || isDefinitelyStringConstant(rightHandSide)) {
				// A non-empty constant can't be NULL, so no extra
				// string concatenation operations are needed.
				nullHandlingRequired = false;
			}
		}
		return prepStringForCompare(leftHandSide, nullHandlingRequired) + operator + prepStringForCompare(rightHandSide, nullHandlingRequired);
	}

	/**
	 * <p>
	 * Does a simple, conservative check for string constants.
	 * 
	 * @param sqlExpr
	 *            a SQL snippet which should have a chance of being a string constant (typed into, say, a report by a user).
	 * @return false if the expression does not obviously start with a quote and end with a quote: true if the expression obviously contains
	 *         only a string.
	 */
	static boolean isDefinitelyStringConstant(String sqlExpr) {
		if (StringUtils.isBlank(sqlExpr)){
			return false;
		}
		if (sqlExpr.length() == 1){
			return false;
		}

		// only a quote at each end and no quotes inside
		return sqlExpr.startsWith("'") && sqlExpr.endsWith("'") && sqlExpr.substring(1, sqlExpr.length() - 1).indexOf('\'') == -1;
	}

	/**
	 * Checks whether the expression is definitely a string constant and that the contents of the string tell us it is empty.
	 * @param sqlExpr
	 * @return true if the expression is the empty string constant.
	 */
	static boolean isEmptyStringConstant(String sqlExpr) {
		if (StringUtils.isBlank(sqlExpr)){
			return false;
		}
		// Only the two-character literal '' counts as empty.
		return sqlExpr.length() == 2 && isDefinitelyStringConstant(sqlExpr);
	}
	
	/**
	 * Append characters to a string expression so that Oracle does not treat
	 * an empty string as NULL in a comparison.
	 * @param sqlExpr source expression
	 * @param handleNull true if making sure the contents are not an empty string is required.
	 * @return A SQL expression which is appropriate for use in string comparison.
	 */
	static String prepStringForCompare(String sqlExpr, boolean handleNull){
		if (handleNull){
			if (isEmptyStringConstant(sqlExpr)){
				// The empty literal '' is already NULL in Oracle, so it is replaced by the bare
				// suffix ':' to match the suffixed expression on the other side.
				return "':'";
			}
			// In Oracle, NULL || ':' yields ':', so a NULL or empty operand compares like the
			// empty string. Example: (a)||':' = (b)||':' is true when both a and b are NULL.
			return '(' + sqlExpr + ")||':'";
		}
		return '(' + sqlExpr + ")";
	}

	/**
	 * Sets the session's comparison and sort settings.
	 */
	@Override
	public void prepareNewConnection(DatabaseConnection db) throws SQLException {
		// NLS_COMP=ANSI makes comparisons follow NLS_SORT, and GENERIC_BASELETTER ignores case and
		// accents. The string indexes below are built with the same sort, so these queries can use
		// them.
		db.executeStatement( "ALTER SESSION SET NLS_COMP=ANSI" );
		db.executeStatement( "ALTER SESSION SET NLS_SORT=GENERIC_BASELETTER" );
	}

	@Override
	public String getSqlLeftFunction( String expr, String numChars ) {
		// SUBSTR positions start at 1.
		return "SUBSTR(" + expr + ",1," + numChars + ")";
	}

	public String getSqlAddSeconds( String dateExpr, String secsExpr ) {
		// Typical use: add 3600 seconds (1 hour) to a date.
		return "(" + dateExpr + ")+NUMTODSINTERVAL(" + secsExpr + ",'SECOND')";
	}

	public boolean supportsMultipleValues() {
		// The "VALUES" keyword does not support separating record rows with commas.
		return false;
	}

	public int getTransactionIsolationLevel() {
		// Oracle offers only the READ COMMITTED and SERIALIZABLE isolation levels.
		return Connection.TRANSACTION_READ_COMMITTED;
	}
	
	/**
	 * Oracle does not report affected row counts through executeUpdate().
	 */
	@Override
	public boolean getDriverSupportsExecuteUpdate() {
		return false;
	}

	/**
	 * Oracle uses sequences to track what the new key is, as there is no LAST_INSERT_ID().
	 * The sequence used is <tableNameEscaped>_seq.
	 * @param db source connection
	 * @param tableNameEscaped full normalized table name that we just inserted into using auto-increment IDs
	 * @param stmt a Statement object that was previously generated by the database, which is about to be closed.
	 * @return the last new ID created by an auto-increment column from the same Statement.
	 * @throws SQLException if the sequence does not exist or cannot be read.
	 */
	@Override
	public Integer getLastKey(DatabaseConnection db, String tableNameEscaped, Statement stmt) throws SQLException {
		String sequenceName = tableNameEscaped + "_seq";
		
		// currval returns the value most recently taken from the sequence in this session.
		Object lastId = db.executeScalar("SELECT " + sequenceName + ".currval FROM dual", NEGATIVE_ONE);
		// currval is per session and raises an error if no nextval has been taken from this
		// sequence in the current session. The insert trigger is what normally takes that value.
		return ((Number) lastId).intValue();
	}
	
	/*
	 * Create table tableNameRoot with the given fields. Give it the given primary
	 * key.
	 * 
	 * Override for Oracle, since Oracle has an annoying limit of only 30 chars for
	 * the table field names.
	 */
	public void createTable( DatabaseConnection db, String tableNameRoot, String tableName, DataFieldInfo[] fields, int primaryKey )
			throws SQLException {
		// Any existing table with its indexes, trigger and sequence is dropped first, so an
		// earlier run cannot leave the sequence or trigger behind and make the CREATE statements
		// below fail.
		deleteTable( db, tableNameRoot, false );
		StringBuffer sql = new StringBuffer();
		ArrayList<String> additionalStatements = new ArrayList<String>();
		sql.append( "CREATE TABLE " + tableNameRoot + " (" );
		for ( int f = 0; f < fields.length; f++ ) {
			DataValidator validator = fields[ f ].getValidator();
			String fieldName = getNormalizedFieldName( tableName, fields[ f ] );
			if (f != 0){
				sql.append( ", " );
			}
			sql.append( getColumnDefinition(tableName, fields[f].getName(), fields[f].getType(), validator, null) );
			// If primary key, set the field to autoincrement and primary key
			if ( primaryKey == f ) {
				sql.append( " PRIMARY KEY" );

				// To simulate MySQL auto increment, we have to do this.

				String sequenceName = tableNameRoot + "_seq";

				// Create a seq to handle the primary key
				additionalStatements.add( "CREATE SEQUENCE " + sequenceName + " minvalue 1 maxvalue " + Integer.MAX_VALUE
						+ " start with 1 increment by 1" );

				// create a trigger to use the key seq
				String triggerName = sequenceName + "_trigger";
				additionalStatements.add( "CREATE TRIGGER " + triggerName + " before insert on " + tableNameRoot
						+ " for each row begin select " + sequenceName + ".nextval into :new." + fieldName + " from dual; end;" );

			}
			// If the field is to be indexed, add index statement.
			if ( ( validator != null ) && ( validator.shouldIndex ) ) {
				String indexCommand = null;
				Class<?> dataType = fields[f].getType();
				if (isStringField(dataType)) { // string field
					indexCommand = getSqlAddStringIndex( tableName, fields[ f ].getName(), validator );
				}
				else { // all other field types can be indexed the same way
					indexCommand = getSqlAddIndex( tableName, fields[ f ].getName(), validator );
				}
				if ( indexCommand != null ) {
					// Create an index on the column
					additionalStatements.add( indexCommand );
				}
			}
		}
		sql.append( ')' );
		db.executeStatement( sql.toString() );
		// The sequence, trigger and indexes all refer to the table, so they run only after CREATE
		// TABLE succeeds. The sequence comes before the trigger because the trigger body selects
		// from it.
		for ( String sqlStmt : additionalStatements ) {
			db.executeStatement( sqlStmt );
		}
	}

	@Override
	protected ResultSet getTablesResultSet( DatabaseConnection db ) throws SQLException {
		// Only list the tables in the current user's schema.
		DatabaseMetaData metaData = db.getConnection().getMetaData();
		return metaData.getTables( null, metaData.getUserName(), null, new String[] { "TABLE" } );
	}
	
	public String[] getSqlAddColumn( String tableName, String fieldName, Class<?> dataType, DataValidator validator, Object defaultValue ) {
	    ArrayList<String> commands = new ArrayList<String>();
		// Add the column.
		String command = "ALTER TABLE " + getNormalizedTableName( tableName ) + " ADD ( "
				+ getColumnDefinition( tableName, fieldName, dataType, validator, defaultValue ) + " )" ;
		if (dataType == Date.class){
			if (defaultValue instanceof Date){
				// Add the column as nullable, then fill existing rows with the default value.
				command = StringUtils.remove( command, " NOT NULL" );
				commands.add(command);
				
				commands.add( "UPDATE " + getNormalizedTableName( tableName ) + " SET " 
						+ getNormalizedFieldName( getNormalizedTableNameForFields( tableName ), fieldName ) + "=" + 
						getDatetimeConstant((Date)defaultValue) );
			}
		}
		else {
			commands.add(command);
		}
		if ( commands.isEmpty() ) {
			log.error( "Unknown data type: cannot convert Java class `" + dataType + "` to Oracle type, data = " + defaultValue );
			return null;
		}
		// If the field is to be indexed, add index statement.
		if ( ( validator != null ) && ( validator.shouldIndex ) ) {
			String indexCommand = null;
			if ( isStringField( dataType ) ) { // string field
				indexCommand = getSqlAddStringIndex( tableName, fieldName, validator );
			}
			else { // all other field types can be indexed the same way
				indexCommand = getSqlAddIndex( tableName, fieldName, validator );
			}
			if ( indexCommand != null ) {
				// Create an index on the column
				commands.add(indexCommand);
			}
		}
		return commands.toArray(new String[commands.size()]);
	}

	public String getSqlModifyColumn( String tableName, String fieldName, Class<?> dataType, DataValidator validator ) {
		// Modify the column's dataType.
		return "ALTER TABLE " + getNormalizedTableName( tableName ) + " MODIFY ("
				+ getColumnDefinition( tableName, fieldName, dataType, validator, null ) + ")";
	}

	public String getSqlDeleteColumn( String tableName, String fieldName ) {
		// Remove the column.
		return "ALTER TABLE " + getNormalizedTableName( tableName ) + " DROP COLUMN " + getNormalizedFieldName( getNormalizedTableNameForFields(tableName), fieldName );
	}

	@Override
	public String getSqlAddStringIndex( String tableName, String fieldName, DataValidator validator ) {
		if ( ( validator != null ) && ( validator.shouldIndex ) ) {
			return getSqlAddStringIndex( tableName, fieldName );
		}
		return null;
	}

	/**
	 * Return linguistic index creation ddl, which lets you do sorts, comparisons, etc
	 * using good locale-dependent comparison operators.
	 * @param tableName
	 * @param fieldName
	 * @return the CREATE INDEX statement.
	 */
	@Override
	public String getSqlAddStringIndex( String tableName, String fieldName ) {
		String tableNameRoot = getNormalizedTableName( tableName );
		String fieldTableName = getNormalizedTableNameForFields( tableName );
		String indexName = getNormalizedStringIndexName(tableName, fieldName);	
		// This is a functional index on NLSSORT, so it serves comparisons made under the session's
		// GENERIC_BASELETTER sort and not plain binary comparisons.
		return "CREATE INDEX " + indexName + " ON " + tableNameRoot + " ( NLSSORT( "
				+ getNormalizedFieldName( fieldTableName, fieldName ) + ", 'nls_sort=''GENERIC_BASELETTER''' ) )";
	}

	@Override
	public String getSqlSelectWithoutTables(String selectExpression) {
		// Oracle requires a FROM clause, and dual supplies a single row.
		return selectExpression + " FROM dual" ;
	}

	/*
	 * Create or replace the given view.
	 */
	public void createView( DatabaseConnection db, String viewName, String sqlSelect ) throws SQLException {
		db.executeStatement( "CREATE OR REPLACE VIEW " + viewName + " AS " + sqlSelect );
	}

	/**
	 * Delete the specified view, if it exists.  Requires special work, since Oracle requires proper system table checks
	 * for existence.
	 */
	public void deleteView( DatabaseConnection db, String viewName ) throws SQLException {
		deleteDatabaseObjectIfExists(db, OracleObjectType.VIEW, viewName);
	}
	
	/**
	 * Deletes the table, its indexes, trigger and seq, if they exist.
	 */
	@Override
	public void deleteTable( DatabaseConnection db, String tableName, boolean isTemporary ) throws SQLException {
		int indexCounter = 0;
		// Index names are probed as _idx0, _idx1, and so on, stopping at the first name that does
		// not exist, so a gap in the numbering leaves later indexes in place.
		while (deleteDatabaseObjectIfExists(db, OracleObjectType.INDEX, tableName + "_idx" + indexCounter)){
			indexCounter++;
		} 
		// The trigger is dropped before the sequence it uses, and both are dropped before the
		// table.
		deleteDatabaseObjectIfExists(db, OracleObjectType.TRIGGER, tableName + "_seq_trigger");
		deleteDatabaseObjectIfExists(db, OracleObjectType.SEQUENCE, tableName + "_seq");
		deleteDatabaseObjectIfExists(db, OracleObjectType.TABLE, tableName);
	}

	private boolean deleteDatabaseObjectIfExists(DatabaseConnection db, OracleObjectType objectType, String objectName) throws SQLException {
		// Unquoted names are stored in upper case in the Oracle data dictionary, so the lookup and
		// the DROP use the upper-cased name.
		objectName = objectName.toUpperCase();
		Number numHits = (Number)db.executeScalar(
				"SELECT COUNT(*)" +
				" FROM " + objectType.pseudoTableForList + 
				" WHERE " + objectType.pseudoTableFieldName + 
				" = " + getStringConstant( objectName ), ZERO );
		if ( numHits.intValue() > 0 ) {
			String dropQuery = "DROP " + objectType.keyword + " " + objectName;
			log.info( "Deleting Oracle object: "  + dropQuery);
			db.executeStatement( dropQuery );
			return true;
		}
		return false;
	}
	
	@Override
	public void executeInsertWithAutoIncrementId(DatabaseConnection db, String tableNameRoot, String primaryKeyField, String sqlInsert) throws SQLException {
		// Auto-commit is switched off so that the inserts and sequence changes form one unit. A
		// failure rolls back everything uncommitted on the connection. When the caller already had
		// auto-commit off, nothing is committed here and the caller keeps control of the
		// transaction.
		boolean wasAutoCommit = db.getConnection().getAutoCommit();
		db.getConnection().setAutoCommit(false);
		String triggerName = tableNameRoot + "_seq_trigger";
		try {
			String seqName = tableNameRoot + "_seq";
	
			// turn the trigger off
			db.executeStatement("ALTER TRIGGER " + triggerName + " DISABLE");
	
			// Insert as normal, one statement at a time
			Matcher statementTerminateMatcher = patternInsertSeparator.matcher(sqlInsert);
			int start;
			int sepPos;
			// Each match ends at the ";\n" before the next "INSERT INTO ", so the text up to
			// sepPos is one statement without its separator, and sepPos + 2 skips ";\n" so the
			// next statement starts at "INSERT INTO". The text after the last separator runs as
			// the final statement.
			for (start = 0; statementTerminateMatcher.find(start); start = sepPos + 2) {
				sepPos = statementTerminateMatcher.start(1);
				db.executeStatement(sqlInsert.substring(start, sepPos));
			}
			db.executeStatement(sqlInsert.substring(start));
	
			// increment the sequence past the max primary key
			Number currval = (Number) db.executeScalar("SELECT " + seqName + ".nextval FROM DUAL", ZERO);
			Number biggestId = (Number) db.executeScalar("SELECT MAX(" + primaryKeyField + ") FROM " + tableNameRoot, ZERO);
			if ( currval.intValue() < biggestId.intValue()) {
				// leave 1000 records room above the max primary key
				int incrementAmount = biggestId.intValue() - currval.intValue() + 1000;
				db.executeStatement("ALTER SEQUENCE " + seqName + " INCREMENT BY " + incrementAmount);
				db.executeScalar("SELECT " + seqName + ".nextval FROM DUAL", ZERO);
				db.executeStatement("ALTER SEQUENCE " + seqName + " INCREMENT BY 1");
			}
	
			// enable the trigger again
			db.executeStatement("ALTER TRIGGER " + triggerName + " ENABLE");
			
			
			if (wasAutoCommit){
				db.getConnection().commit();
			}
		} catch (SQLException e) {
			db.getConnection().rollback();
			enableTriggerQuietly(db, triggerName);
			throw e;
		} catch (RuntimeException e) {
			db.getConnection().rollback();
			enableTriggerQuietly(db, triggerName);
			throw e;
		} finally{
			if (wasAutoCommit){
				db.getConnection().setAutoCommit(wasAutoCommit);
			}
		}
	}

	/**
	 * Enable the given trigger, logging any error so that it does not hide an earlier one.
	 */
	private void enableTriggerQuietly(DatabaseConnection db, String triggerName) {
		try {
			db.executeStatement("ALTER TRIGGER " + triggerName + " ENABLE");
		}
		catch ( SQLException sqe ) {
			log.error( "Error enabling trigger " + triggerName, sqe );
		}
	}

	/**
	 * Set of parameters for checking whether any database objects exist.
	 */
	private static enum OracleObjectType {
		TABLE("TABLE","user_all_tables", "TABLE_NAME"),
		VIEW("VIEW","user_views", "VIEW_NAME"),
		SEQUENCE("SEQUENCE","user_sequences", "SEQUENCE_NAME"),
		TRIGGER("TRIGGER", "user_triggers", "TRIGGER_NAME"),
		INDEX("INDEX","user_indexes", "INDEX_NAME"),
		;

		/** The Oracle string keyword, which can be used in a DROP query. */
		final String keyword;
		/** The system view listing the objects of this type. */
		final String pseudoTableForList;
		/** The column of the system view holding an object's name. */
		final String pseudoTableFieldName;

		private OracleObjectType(String keyword, String pseudoTableForList, String pseudoTableFieldName) {
			this.keyword = keyword;
			this.pseudoTableForList = pseudoTableForList;
			this.pseudoTableFieldName = pseudoTableFieldName;
		}
	}
	
	/**
	 * Drop an index if it exists.  Errors, such as the index not existing, are ignored.
	 * @param db source connection.
	 * @param tableName table the index belongs to.
	 * @param indexName name of the index.
	 */
	public void dropIndexIfExists(DatabaseConnection db, String tableName, String indexName) {
		try {
			db.executeStatement( "DROP INDEX " + indexName );
		}
		catch ( SQLException sqe ) {
			// ignore.  Someone already deleted the index.
		}
	}
	
	/*
	 * Checks the error message for ORA-00942 (table or view does not exist).
	 */
	public boolean isErrorTableDoesNotExist(String errMessage) {
		// This matches on the message text; the SQLException overload below matches on the error
		// code instead.
		if ( errMessage.indexOf( "ORA-00942" ) >= 0 ) {
			return true;
		}
		else {
			return false;
		}
	}

	/*
	 * Checks for ORA-00955 (name is already used by an existing object).
	 */
	public boolean isErrorDuplicateIndexName(Throwable t) {
		if ( !(t instanceof SQLException)){
			return false;
		}
		SQLException sqle = (SQLException) t;
		return sqle.getErrorCode() == ERR_DUPLICATE_OBJECT_NAME;
	}

	@Override
	public String getCastVarcharToInt(String fieldname) {
		return new StringBuilder().append( "CAST( " ).append( fieldname ).append( " AS " ).append( STANDARD_INTEGER_DATA_TYPE ).append( ")" ).toString();
	}

	@Override
	public String getCastIntToVarchar(String sqlExpression) {
		// Thirty characters hold any NUMBER(10) value with its sign.
		return new StringBuilder().append( "CAST( " ).append( sqlExpression ).append( " AS VARCHAR(" ).append(MAX_LENGTH_STRING_REPRESENTING_INTEGER).append( "))" ).toString();
	}
	
	/**
	 * <p>
	 * Checks whether the given {@link SQLException} corresponds to an attempt to alter a non-existent table.
	 * 
	 * @param sqle
	 *            any database error.
	 * @return true if the error represents attempting to modify or alter a table that does not exist.
	 */
	public boolean isErrorTableDoesNotExist( SQLException sqle ) {
		return sqle.getErrorCode() == ERR_TABLE_OR_VIEW_NOT_EXIST;
	}
	
	/**
	 * <p>
	 * Checks whether the given {@link SQLException} means that a column modification was not needed.
	 * 
	 * @param sqle
	 *            any database error.
	 * @return true if the error can be ignored.
	 */
	@Override
	public boolean isBenignError( SQLException sqle ) {
		// ORA-01442 is raised when a column is modified to NOT NULL while it already is NOT NULL,
		// so the schema already matches.
		return sqle.getErrorCode() == ERR_COLUMN_NOT_MODIFIED;
	}
	
	/**
	 * @param tableName
	 * @param fieldName an un-normalized field name such as ReconciliationProblemId
	 * @param validator
	 * @param defaultValue
	 * @return the column name followed by its SQL type.
	 */
	private String getColumnDefinition( String tableName, String fieldName, Class<?> dataType, DataValidator validator, Object defaultValue ) {
		return getNormalizedFieldName( getNormalizedTableNameForFields( tableName ) , fieldName ) + ' '
				+ getSqlDataType( dataType, validator, defaultValue );
	}

	/*
	 * The Java data types we translate to:
	 * java.lang.String
	 * java.lang.Integer
	 * java.lang.Character
	 * java.util.Date
	 */
	private String getSqlDataType( Class<?> dataType, DataValidator validator, Object defaultValue ) {
		if ( dataType == String.class ) {
			int dimension;
			if ( ( validator != null ) && ( validator.max > 0 ) ) { // maxlen defined
				dimension = Math.min( validator.max, getMaximumBigStringLength() );
			}
			else {
				dimension = getMaximumNormalStringLength();
			}
			String result;
			// CHAR is used only for fixed-length fields where min equals max and is non-zero, for
			// example min = max = 8 gives CHAR(8). Otherwise VARCHAR2 is used, with the length
			// clamped to the big-string maximum.
			if ( (validator != null) && ( validator.min != 0 ) && ( validator.min == validator.max ) ) {
				result = "CHAR(" + dimension + ")";
			}
			else {
				result = "VARCHAR2(" + dimension + ")";
			}
			if ( defaultValue != null ) {
				result += " DEFAULT " + getStringConstant( defaultValue.toString() );
			}
			return result;
		}
		if ( dataType == Integer.class ) {
			String result = STANDARD_INTEGER_DATA_TYPE; // this limits us to 32-bit ints, which is fine.
			if ( defaultValue != null ) {
				result = result + " DEFAULT " + DatabaseUtils.getIntegerString(defaultValue);
			}
			// Integer columns are always NOT NULL, so an added Integer column needs a default to
			// fill existing rows.
			result += " NOT NULL"; // integers are always not null
			return result;
		}
		if ( dataType == Character.class ) {
			String result = "CHAR(1)";
			if ( ( defaultValue != null ) && ( StringUtils.isNotEmpty( defaultValue.toString() ) ) ) {
				result += " DEFAULT " + getStringConstant( defaultValue.toString() );
			}
			return result;
		}
		if ( dataType == Date.class ) {
			// Date columns are always NOT NULL with whole-second precision.
			return "TIMESTAMP(0) NOT NULL";
		}
		log.error( "Unknown data type: cannot convert Java class `" + dataType + "` to Oracle type" );
		return null;
	}

	/**
	 * Maximum length of a big string, based on the length reported by the driver.
	 * @return the maximum number of characters for a big string in Oracle.
	 */
	public int getMaximumBigStringLength() {
		return getMaximumBigStringLength(this.getJdbcConnection());
	}

	private static int getMaximumBigStringLength(Connection jdbcConnection){
		try {
			int reportedMaxLength = jdbcConnection == null ? -1 : jdbcConnection.getMetaData().getMaxCharLiteralLength();
			// Use the reported length, capped at the top limit and never below the known good length.
			return Math.max( MAX_BIG_STRING_LENGTH_KNOWN_GOOD, Math.min(reportedMaxLength, BIG_STRING_LENGTH_TOP_LIMIT) );
		} catch (SQLException e) {
			return MAX_BIG_STRING_LENGTH_KNOWN_GOOD;
		}
	}
	
	/*
	 * Convert various Oracle types back to java.util.Date.
	 */
	@Override
	public Date convertSqlToDate( Object obj ) {
		if ( obj == null ) {
			return null;
		}
		if( DATE_TYPES.contains( obj.getClass().getName() ) ){
			return ReflectedCalls.getOracleDate(obj);
		}
		return super.convertSqlToDate( obj );
	}

	/**
	 * Convert Oracle numbers to Integer.
	 */
	@Override
	public Integer convertSqlToInteger( Object obj ) {
		if ( obj == null ) {
			return null;
		}
		String className = obj.getClass().getName();
		// Every oracle.sql value goes through Datum.intValue here, not only NUMBER.
		if(className.startsWith( "oracle.sql.") ){
			return ReflectedCalls.getOracleInteger( obj );
		}

		return super.convertSqlToInteger( obj );
	}

	/**
	 * Convert Oracle date and number objects to Date and Integer, using reflection.
	 */
	@Override
	public Object convertJdbcToSimpleType( Object obj ) {
		if ( obj == null ) {
			return null;
		}
		
		String className = obj.getClass().getName();
		
		// oracle.sql.TIMESTAMP, DATE and TIME
		if( DATE_TYPES.contains( className ) ){
			return ReflectedCalls.getOracleDate( obj );
		}

		// oracle.sql.NUMBER
		if ( className.equals( NUMBER_TYPE ) ) {
			return ReflectedCalls.getOracleInteger( obj );
		}

		return super.convertJdbcToSimpleType( obj );
	}

	/**
	 * Do the slow reflection stuff only when we actually get an Oracle value object.
	 */
	private static class ReflectedCalls {
		private static Class<?> oracleDatumClass;
		private static Method oracleMethodIntegerValue;
		private static Method oracleMethodDateValue;

		@SuppressWarnings("null")
		private static Date getOracleDate( Object value ) {
			java.util.Date oracleDate = null;
			try {
				oracleDate = (java.util.Date) oracleMethodDateValue.invoke( value, ArrayUtils.EMPTY_OBJECT_ARRAY );
			return UtcDateUtils.convertToUTC(UtcDateUtils.UTC(oracleDate.getTime()));
			}
			catch ( Exception e ) {
				log.fatal( e );
			}
			return null;
		}

		/**
		 * A failed call is logged and gives null, so callers get null rather than an exception.
		 */
		private static Integer getOracleInteger( Object value ) {
			try {
				return (Integer) oracleMethodIntegerValue.invoke( value, ArrayUtils.EMPTY_OBJECT_ARRAY );
			}
			catch ( Exception e ) {
				log.fatal( e );
			}
			return null;
		}

		/**
		 * This method is synchronized and does nothing once the class has been found, so
		 * concurrent constructors do the lookup only once.
		 */
		private static synchronized void initOracleReflection() throws ClassNotFoundException, NoSuchMethodException {
			if ( oracleDatumClass == null ) {
				oracleDatumClass = Class.forName( "oracle.sql.Datum" );
				oracleMethodIntegerValue = oracleDatumClass.getMethod( "intValue", ArrayUtils.EMPTY_CLASS_ARRAY );
				oracleMethodDateValue = oracleDatumClass.getMethod( "dateValue", ArrayUtils.EMPTY_CLASS_ARRAY );
			}
		}
	}
}
