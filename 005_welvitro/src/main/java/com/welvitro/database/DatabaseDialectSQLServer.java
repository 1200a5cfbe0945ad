/*
 * Serves as the SQL Server dialect: it builds T-SQL fragments (Unicode string literals, escaped
 * LIKE searches, date arithmetic, null/trim/length functions) and DDL for tables, views, columns
 * and indexes, and it classifies driver errors by code or message. Table and field names are
 * normalized by the base class, and these results are kept in three static caches shared by every
 * instance. createTable reads the server's major version from connection metadata and passes it
 * through getColumnDefinition to getSqlDataType, which picks NVARCHAR(max) only on 2005 or later.
 * The ALTER builders pass version 0 instead, so they never produce the max type.
 * getSqlDeleteColumn queries the live JDBC connection for a default constraint before it builds
 * its DROP statements.
 */
package com.welvitro.database;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseDialectSQLServer extends DatabaseDialectBase {
    private final static Log log = LogFactory.getLog(DatabaseDialectSQLServer.class);

    /**
     * Major version numbers as returned by getServerVersion; only SERVER_VERSION_2005 is compared
     * against in this class.
     */
    static final int SERVER_VERSION_6_5  = 6;
    static final int SERVER_VERSION_7_0  = 7;
    static final int SERVER_VERSION_2000 = 8;
    static final int SERVER_VERSION_2005 = 9;
    static final int SERVER_VERSION_2008 = 10;

    /**
     * String fields with a larger maximum length use the nvarchar(max) type
     * on servers that support it.
     */
    private static final int MAX_TYPE_THRESHOLD = 4000;
    /**
     * Used only by getMaximumBigStringLength: (8060 - 559) / 2 = 3750 characters after integer
     * division.
     */
    private static final int MAX_BYTES_PER_ROW = 8060;
    private static final int BYTES_RESERVED_FOR_NON_BIG_FIELDS = 559;
    private static final int BYTES_PER_CHARACTER = 2;

	/**
	 * Vendor error codes, compared with SQLException.getErrorCode() in the isError... methods.
	 */
	private static final int ERR_DUPLICATE_INDEX_NAME = 1913;
	private static final int ERR_OBJECT_DOES_NOT_EXIST = 1088;
	private static final int ERR_TABLE_DOES_NOT_EXIST = 2706;
	private static final int ERR_INVALID_OBJECT_NAME_2005 = 2501;  // SQL Server 2005
	private static final int ERR_INVALID_OBJECT_NAME_2000 = 208;  // SQL Server 2000

    /**
     * Static, so normalized names are shared by every SQL Server dialect instance;
     * ConcurrentHashMap allows lookups from several connections at once.
     */
    private final static ConcurrentHashMap<String, String> TABLE_NAME_CACHE = new ConcurrentHashMap<String, String>(30);
    private final static ConcurrentHashMap<String, String> TABLE_NAME_FOR_FIELDS_CACHE = new ConcurrentHashMap<String, String>(30);
    private final static ConcurrentHashMap<Pair<String,String>, String> FIELD_NAME_CACHE = new ConcurrentHashMap<Pair<String,String>, String>(300);

    public DatabaseDialectSQLServer(java.sql.Connection jdbcConnection) {
        super(jdbcConnection);
    }

    /**
     * Takes the leading digits before the first dot, e.g. "10.50.1600" gives 10 and "9.00.1399"
     * gives 9; a blank string or one without "digits." at the start gives -1.
     */
    static int getServerVersion(String msVersionNumber) {
        if (!StringUtils.isBlank(msVersionNumber)) {
            Matcher matcher = patternVersionNumber.matcher(msVersionNumber);
            if (matcher.matches()) {
                return NumberUtils.parseInteger(matcher.group(1), -1);
            }
        }
        return -1;
    }

    private static final Pattern patternVersionNumber = Pattern.compile("(\\d+)\\..*");

    /**
     * Return the major version number of the connected server, or -1 if it can't be determined.
     *
     * @param connection
     * @return
     * @throws SQLException
     */
    static int getServerVersion(Connection connection) throws SQLException {
        // Each call reads the version again from the driver metadata; nothing is cached.
        return getServerVersion(connection.getMetaData().getDatabaseProductVersion());
    }

    /**
     * Loads the SQL Server JDBC driver and opens a connection to the given database.
     */
    public static Connection getTestConnection(String host, String user, String password, String catalog)
            throws java.sql.SQLException {
        String connectionUrl;

        // A driver class that can't be loaded or instantiated is logged and yields null, while
        // connection failures from DriverManager propagate as SQLException.
        try {
            Class.forName("com.microsoft.sqlserver.jdbc.SQLServerDriver").newInstance();
        } catch (Exception e) {
            log.error("Error getting test connection: ", e);
            return null;
        }

        connectionUrl = "jdbc:sqlserver://" + host + ";databaseName=" + catalog;
        return DriverManager.getConnection(connectionUrl, user, password);
    }

    @Override
    protected ConcurrentHashMap<String, String> getNormalizedTableNameCache() {
        return TABLE_NAME_CACHE;
    }

    @Override
    protected ConcurrentHashMap<String, String> getNormalizedTableNameForFieldsCache() {
        return TABLE_NAME_FOR_FIELDS_CACHE;
    }

    @Override
    protected ConcurrentHashMap<Pair<String,String>, String> getNormalizedFieldNameCache() {
        return FIELD_NAME_CACHE;
    }

    @Override
    protected String getNormalizedTableNameNoCache(final String tableName) {
        // Only the exact normalized names "user" and "users" get the prefix, becoming "collabuser"
        // and "collabusers"; all other names pass through unchanged.
        String normal = super.getNormalizedTableNameNoCache(tableName);
        if ("user".equals(normal) || "users".equals(normal)) {
            normal = "collab" + normal;
        }
        return normal;
    }

    @Override
    public String getNormalizedTableNameTemporary(final String tableName) {
        // Temporary tables in SQL Server are named with a leading '#'.
        String normalName = this.getNormalizedTableName(tableName);
        // The check keeps an already temporary name from getting a second '#'.
        if(normalName.startsWith("#")) {
            return normalName;
        }
        return "#" + normalName;
    }

    @Override
    public String getSqlConstantTrue() {
    	// T-SQL has no boolean literals, so an always-true comparison stands in wherever a
    	// condition is needed.
    	return "1=1";
    }

    @Override
    public String getSqlConstantFalse() {
    	return "1=2";
    }

    @Override
    public String getNormalizedTableNameForFieldsNoCache(String tableName) {
    	// Calls the base method directly, so the "collab" prefix added for table names does not
    	// apply to the name used when normalizing field names.
    	return super.getNormalizedTableNameNoCache(tableName);
    }

    public String getEscapedDatabaseObjectName(String name) {
        // SQL Server quotes identifiers with square brackets.
        return "[" + name + ']';
    }

    public int getMaximumLimit() {
        return 999999;
    }

    public String getStringConstant(String constant) {
        // The N prefix makes a Unicode literal, and single quotes are doubled, so it's becomes
        // N'it''s'.
        return "N'" + StringUtils.replace(constant, "'", "''") + "'";
    }

    public String getDateDiffInSecondsExpression(String laterDate, String earlierDate) {
        // DATEDIFF subtracts its second argument from its third, so passing earlierDate first
        // yields laterDate minus earlierDate in seconds.
        return "DATEDIFF(second," + earlierDate + "," + laterDate + ")";
    }

    public String getModuloFunction(String dividend, String divisor) {
        // Wrapping each side keeps compound expressions intact, e.g. "a+b" and "c" give (a+b) %
        // (c).
        return '(' + dividend + ") % (" + divisor + ')';
    }

    @Override
    public String getSqlNullValueFunction(String expr, String nullValue) {
        return "ISNULL(" + expr + ", " + nullValue + ')';
    }

    @Override
    public String getSqlRoundFunction(String expr) {
        return "ROUND(" + expr + ",0)";
    }

    @Override
    public String getCastVarcharToInt(String fieldname) {
        return "CAST( " + fieldname + " AS INT )";
    }

    public String getSqlAddSeconds(String dateExpr, String secsExpr)
    {
        return "DATEADD(SECOND," + secsExpr + "," + dateExpr + ")";
    }

    @Override
    protected String getSqlContainsStringNonTrivial(String sqlExpr, String substring) {
        // Escape the LIKE wildcards with '!'.
        String escaped = substring;
        // Only the search text is lowercased; sqlExpr is used as given.
        escaped = escaped.toLowerCase();
        // '!' is doubled first so the escape characters added by the next replacements are not
        // escaped again; "50%_[x]" becomes "50!%!_![x!]". Brackets are escaped because T-SQL LIKE
        // treats them as a character class.
        escaped = StringUtils.replace(escaped, "!", "!!");
        escaped = StringUtils.replace(escaped, "_", "!_");
        escaped = StringUtils.replace(escaped, "%", "!%");
        escaped = StringUtils.replace(escaped, "[", "![");
        escaped = StringUtils.replace(escaped, "]", "!]");
        return sqlExpr + " LIKE " + this.getStringConstant('%' + escaped + '%') + " ESCAPE '!'";
    }

    @Override
    public String getSqlTrimFunction(String expr) {
    	// Nesting the two one-sided trims removes whitespace from both ends.
    	return "LTRIM(RTRIM( " + expr + " ) )";
    }

    @Override
    public String getSqlLengthFunction(String expr) {
        // T-SQL LEN does not count trailing spaces.
        return "LEN(" + expr + ")";
    }

    public boolean supportsMultipleValues() {
        return false;
    }

    @Override
    public void deleteTable(DatabaseConnection db, String tableName, boolean isTemporary) throws SQLException {
        deleteTableImpl(db, tableName, false);
    }

    /**
     * When onlyIfExists is true, the table is looked up by name in INFORMATION_SCHEMA.TABLES and
     * dropped only if found; otherwise a plain DROP TABLE runs and fails if the table is absent.
     */
    private void deleteTableImpl(DatabaseConnection db, String tableName, boolean onlyIfExists) throws SQLException {
        StringBuffer sql = new StringBuffer(200);
        if(onlyIfExists) {
            // MSSQL Server does not support IF EXISTS for DROP TABLE.
            sql.append("IF EXISTS ( SELECT TABLE_NAME FROM INFORMATION_SCHEMA.TABLES WHERE TABLE_NAME = ");
            sql.append(this.getStringConstant(tableName)); // case insensitive in MSSQL
            sql.append(") DROP TABLE ").append(tableName).append(';');
        } else {
            sql.append("DROP TABLE ").append(tableName);
        }
        db.executeStatement(sql.toString());
    }

    public int getMaximumBigStringLength() {
        // (8060 - 559) / 2 = 3750; getSqlDataType caps non-max string columns at this length.
        return (MAX_BYTES_PER_ROW - BYTES_RESERVED_FOR_NON_BIG_FIELDS) / BYTES_PER_CHARACTER;
    }

    @Override
    public void prepareNewConnection(DatabaseConnection db) throws SQLException {
        // Makes date strings in later statements on this connection parse as year-month-day,
        // whatever the session's language settings.
        db.executeStatement("SET DATEFORMAT ymd");
    }

    public int getTransactionIsolationLevel() {
        // Readers on connections using this level can see rows from transactions that have not yet
        // committed.
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    public void createTable(DatabaseConnection db, String tableNameRoot, String tableName,
                            DataFieldInfo[] fields, int primaryKey) throws SQLException {
        // Read once here and used for every column, so long string fields can use NVARCHAR(max) on
        // 2005 or later.
        int serverVersion = getServerVersion(db.getConnection());

        // Confirm this table doesn't already exist.
        deleteTableImpl(db, tableNameRoot, true);

        StringBuffer sql = new StringBuffer();
        ArrayList<String> additionalStatements = new ArrayList<String>();

        // Make main portion of statement.
        sql.append("CREATE TABLE " + tableNameRoot + " (");
        for(int f = 0; f < fields.length; ++f) {
            DataValidator validator = fields[f].getValidator();
            // Column names are normalized against the logical tableName, while the DDL targets
            // tableNameRoot.
            String fieldName = this.getNormalizedFieldName(tableName, fields[f]);

            if(f != 0) sql.append(", ");
            sql.append(getColumnDefinition(tableName, fields[f].getName(), fields[f].getType(), fields[f].getValidator(), serverVersion));

            // IDENTITY follows the column definition, e.g. "ID INT NOT NULL IDENTITY"; a
            // primaryKey below zero marks no column.
            if(primaryKey == f) sql.append(" IDENTITY");

            // Index statements are collected and run only after CREATE TABLE, because the table
            // must exist first; string fields use a separate index-name scheme.
            if(validator != null && validator.shouldIndex) {
                String indexName;
                if(this.isStringField(fields[f].getType())) {
                    indexName = this.getNormalizedStringIndexName(tableName, fields[f].getName());
                } else {
                    indexName = this.getNormalizedIndexName(tableName, fields[f].getName());
                }
                additionalStatements.add("CREATE INDEX " + indexName + " ON " + tableNameRoot + " ( " + fieldName + " )");
            }
        }
        if(primaryKey >= 0) {
            sql.append(", PRIMARY KEY( " + getNormalizedFieldName(tableName, fields[primaryKey]) + " )");
        }
        sql.append(')');

        // Run statements.
        db.executeStatement(sql.toString());
        for(String sqlStmt : additionalStatements) {
            db.executeStatement(sqlStmt);
        }
    }

    /**
     * Returns the ALTER statement plus an optional index statement; version 0 means long strings
     * are capped at 3750 characters instead of using NVARCHAR(max).
     */
    public String[] getSqlAddColumn(String tableName, String fieldName, Class<?> dataType, DataValidator validator, Object defaultValue) {
        ArrayList<String> commands = new ArrayList<String>();

        String command = "ALTER TABLE " + this.getNormalizedTableName(tableName) + " ADD " +
            getColumnDefinition(tableName, fieldName, dataType, validator, 0);
        // set default value if provided.
        if (dataType == Integer.class) {
            String defaultString = DatabaseUtils.getIntegerString(defaultValue);
            if (defaultString != null) {
                command += " DEFAULT " + defaultString;
                commands.add(command);
            }
        } else if (this.isStringField(dataType)) {
            command += " DEFAULT " + this.getStringConstant(defaultValue.toString());
            commands.add(command);
        } else if (dataType == Date.class) {
            if (defaultValue instanceof Date) {
                command += " DEFAULT " + this.getDateConstant((Date) defaultValue);
                commands.add(command);
            }
        }

        if (commands.isEmpty()) {
            log.error("Unknown data type: cannot convert Java class `" + dataType + "` to SQL Server type, data = " + defaultValue);
            return null;
        }

        // The index statement comes after the ALTER so the column exists when it runs; a null
        // index command is left out.
        if (validator != null && validator.shouldIndex) {
            String indexCommand;
            if (this.isStringField(dataType)) {
                indexCommand = this.getSqlAddStringIndex(tableName, fieldName, validator);
            } else {
                indexCommand = this.getSqlAddIndex(tableName, fieldName, validator);
            }
            if (indexCommand != null) {
                commands.add(indexCommand);
            }
        }

        return commands.toArray(new String[commands.size()]);
    }

    public String getSqlModifyColumn(String tableName, String fieldName, Class<?> dataType, DataValidator validator) {
        // Also uses version 0, and adds no DEFAULT clause.
        return "ALTER TABLE " + this.getNormalizedTableName(tableName) + " ALTER COLUMN " +
            getColumnDefinition(tableName, fieldName, dataType, validator, 0);
    }

    public String getSqlDeleteColumn(String tableName, String fieldName) {
        final String normalizedTableName = getNormalizedTableName(tableName);
        // The field is normalized against the fields table name, matching how getColumnDefinition
        // names columns.
        final String normalizedFieldName = getNormalizedFieldName(getNormalizedTableNameForFields(tableName), fieldName);

        final StringBuilder sql = new StringBuilder();

        // A column with a default constraint can't be dropped until the constraint is dropped.
        final String defaultConstraint = getColumnDefaultConstraint(normalizedTableName, normalizedFieldName);

        if (StringUtils.isNotEmpty(defaultConstraint)) {
            // Both statements share one string, separated by ';', so the constraint is dropped
            // before the column.
            sql.append("ALTER TABLE " + normalizedTableName + " DROP CONSTRAINT " + defaultConstraint + ";");
        }

        sql.append("ALTER TABLE " + normalizedTableName + " DROP COLUMN " + normalizedFieldName);

        return sql.toString();
    }

    private String getColumnDefaultConstraint(final String normalizedTableName, final String normalizedFieldName) {
        // Without a JDBC connection the result is empty, so getSqlDeleteColumn emits only the DROP
        // COLUMN.
        if (getJdbcConnection() == null) {
            return StringUtils.EMPTY;
        }

        // Joins each column to its default object in sysobjects (type 'D') and keeps only true
        // default constraints, returning the constraint name.
        String sqlDefaultValueConstraint = new StringBuilder()
                .append(
                        "select "
                    +   "    dobj.name as def_name "
                    +   "from syscolumns col "
                    +   "    left outer join sysobjects dobj "
                    +   "        on dobj.id = col.cdefault and dobj.type = 'D' "
                    +   " where col.id = object_id(N'")
                    .append(normalizedTableName)
                    .append("')")
                    .append(" and col.name = N'")
                    .append(normalizedFieldName)
                    .append("'")
                    .append(" and OBJECTPROPERTY(col.cdefault, N'IsDefaultCnst') = 1")
                    .append(" and dobj.name is not null")
                    .toString();

        log.info("Locating default constraint for [" + normalizedTableName + "." + normalizedFieldName + "] using:\r\n" + sqlDefaultValueConstraint);
        // executeScalarNoThrow returns null on no row or an error, and ObjectUtils.toString turns
        // null into "", which the caller treats as no constraint.
        String constraintName = ObjectUtils.toString(DatabaseUtils.executeScalarNoThrow(getJdbcConnection(), sqlDefaultValueConstraint, null));

        log.info("Existing constraint: " + constraintName);

        return constraintName;
    }

    public void createView(DatabaseConnection db, String viewName, String sqlSelect) throws SQLException {
        // Confirm this view doesn't already exist.
        deleteView(db, viewName);

        // Run as its own statement because T-SQL requires CREATE VIEW to start its batch.
        db.executeStatement("CREATE VIEW " + viewName + " AS " + sqlSelect);
    }

    public void deleteView(DatabaseConnection db, String viewName) throws SQLException {
        StringBuffer sql = new StringBuffer();
        // The view is dropped only if INFORMATION_SCHEMA.VIEWS lists its name, so deleting a
        // missing view does not fail.
        sql.append("IF EXISTS ( SELECT TABLE_NAME FROM INFORMATION_SCHEMA.VIEWS WHERE TABLE_NAME = ");
        sql.append(this.getStringConstant(viewName)); // case insensitive in MSSQL
        sql.append(") DROP VIEW ").append(viewName).append(';');
        db.executeStatement(sql.toString());
    }

    @Override
    public void executeInsertWithAutoIncrementId(DatabaseConnection db, String tableNameRoot,
                                                 String primaryKeyField, String sqlInsert) throws SQLException {
        boolean wasAutoCommit = db.getConnection().getAutoCommit();
        // Auto-commit is turned off so the ON, the insert and the OFF run in one transaction on
        // the same connection.
        db.getConnection().setAutoCommit(false); // turn off auto commit for this section
        try {
            // Allow explicit values for the identity column.
            db.executeStatement("SET IDENTITY_INSERT " + tableNameRoot + " ON");
            try {
                // Now insert the rows.
                db.executeStatement(sqlInsert);
            } finally {
                // Turn identity insert back off
                db.executeStatement("SET IDENTITY_INSERT " + tableNameRoot + " OFF");
            }
        } finally {
            // A commit runs only when auto-commit was on at entry; otherwise the caller keeps the
            // open transaction and its original mode.
            if(wasAutoCommit) {
                db.getConnection().commit();
                db.getConnection().setAutoCommit(wasAutoCommit);  // turn autocommit back on
            }
        }
    }

    public void dropIndexIfExists(DatabaseConnection db, String tableName, String indexName) {
        try {
            // Uses the table.index form of DROP INDEX.
            db.executeStatement("DROP INDEX " + tableName + "." + indexName);
        } catch(SQLException sqe) {
            // Errors are ignored, e.g. when the index doesn't exist.
        }

    }

    public boolean isErrorTableDoesNotExist(String errorMessage) {
        // Fallback by message prefix, e.g. "Invalid object name 'foo'." matches.
        if (errorMessage.startsWith("Invalid object name")) {
            return true;
        }
        return false;
    }

    public boolean isErrorTableDoesNotExist(SQLException sqle) {
        // Any one of the four codes is enough; otherwise the message is checked by prefix.
        return
            sqle.getErrorCode() == ERR_INVALID_OBJECT_NAME_2005 ||
            sqle.getErrorCode() == ERR_INVALID_OBJECT_NAME_2000 ||
            sqle.getErrorCode() == ERR_OBJECT_DOES_NOT_EXIST ||
            sqle.getErrorCode() == ERR_TABLE_DOES_NOT_EXIST ||
            isErrorTableDoesNotExist(sqle.getMessage());
    }

    public boolean isErrorDuplicateIndexName(Throwable t) {
        // Non-SQL throwables never count as a duplicate index name.
        if(!(t instanceof SQLException)) return false;
        SQLException sqle = (SQLException)t;
        return sqle.getErrorCode() == ERR_DUPLICATE_INDEX_NAME;
    }


    private String getColumnDefinition(String tableName, String fieldName, Class<?> dataType, DataValidator validator, int serverVersion) {
        // Every column is NOT NULL, e.g. "NAME NVARCHAR(255) NOT NULL" for a string field.
        return this.getNormalizedFieldName(this.getNormalizedTableNameForFields(tableName), fieldName)
               + ' ' + this.getSqlDataType(dataType, validator, serverVersion) + " NOT NULL";
    }

    private String getSqlDataType(Class<?> dataType, DataValidator validator, int serverVersion) {
        // Determine data type, with size parameter for strings.
        if(dataType == String.class) {
            String dimension = null;
            // A max above zero sets the length; otherwise the base class's normal string length
            // applies.
            if(validator != null && validator.max > 0) {
                // E.g. max 5000 and min 0: version 9 gives "max", but version 8 or 0 gives
                // min(5000, 3750) = 3750. When min equals max, the length is capped and max is
                // never used.
                if(serverVersion >= SERVER_VERSION_2005 && validator.max > MAX_TYPE_THRESHOLD && validator.min < validator.max) {
                    // Use the "MAX" type, but only when necessary.
                    dimension = "max";
                } else {
                    dimension = String.valueOf(Math.min(validator.max, this.getMaximumBigStringLength()));
                }
            } else {
                dimension = String.valueOf(getMaximumNormalStringLength());
            }
            // A fixed length that is not zero gives NCHAR, e.g. min 10 and max 10 give NCHAR(10);
            // every other string field uses NVARCHAR.
            if(validator != null && validator.min != 0 && validator.min == validator.max) {
                return "NCHAR(" + dimension + ")";
            } else {
                return "NVARCHAR(" + dimension + ")";
            }
        } else if(dataType == Integer.class) {
            return "INT";
        } else if(dataType == Character.class) {
            return "CHAR(1)";
        } else if(dataType == Date.class) {
            return "DATETIME";
        } else {
            log.error("Unknown data type: cannot convert Java class `" + dataType + "` to SQL Server type");
            return null;
        }
    }
}
