/*
 * Generates MySQL-specific SQL and runs MySQL DDL for the database layer. It builds SQL fragments
 * such as string literals, conditionals, casts, date arithmetic and LIKE patterns. It also creates
 * tables, columns, indexes and views. Column text comes from getColumnDefinition and
 * getSqlDataType, which map a Java class and its validator limits to a MySQL type. Normalized
 * table and field names come from inherited methods, and the cache getters here give them two
 * static maps shared by every instance. MySQL errors are classified by message text or error code.
 */
package com.welvitro.database;

import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.ConcurrentHashMap;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class DatabaseDialectMySQL extends DatabaseDialectBase
{
    private static final Log log = LogFactory.getLog(DatabaseDialectMySQL.class);

    // MySQL error codes for a duplicate index name and a missing table.
    private static final int ER_DUP_KEYNAME = 1061;
    private static final int ER_NO_SUCH_TABLE = 1146;

    /**
     * Static, so every dialect instance and connection reads and fills the same map;
     * ConcurrentHashMap allows lookups from several threads at once.
     */
    private static final ConcurrentHashMap<String, String> TABLE_NAME_CACHE =
            new ConcurrentHashMap<String, String>(30);
    private static final ConcurrentHashMap<Pair<String, String>, String> FIELD_NAME_CACHE =
            new ConcurrentHashMap<Pair<String, String>, String>(300);

    public DatabaseDialectMySQL(Connection jdbcConnection)
    {
        super(jdbcConnection);
    }

    /**
     * If the driver class cannot be loaded, the error is logged and null is returned. A failure to
     * connect is thrown as SQLException instead.
     */
    public static Connection getTestConnection(String host, String user, String password, String catalog) throws SQLException {
        try {
            Class.forName("com.mysql.jdbc.Driver").newInstance();
        } catch (Exception e) {
            log.error("Error getting test connection: ", e);
            return null;
        }
        // The catalog is given in the connection string as the connection's default database.
        return DriverManager.getConnection("jdbc:mysql://" + host + "/" + catalog +
            "?useUnicode=true&characterEncoding=UTF-8", user, password);
    }

    @Override
    protected ConcurrentHashMap<String, String> getNormalizedTableNameCache()
    {
        return TABLE_NAME_CACHE;
    }

    @Override
    protected ConcurrentHashMap<String, String> getNormalizedTableNameForFieldsCache()
    {
        // A key cached through either getter is returned by the other, because both read and write
        // the same entries.
        return TABLE_NAME_CACHE;  // Same cache as for table names.
    }

    @Override
    protected ConcurrentHashMap<Pair<String, String>, String> getNormalizedFieldNameCache()
    {
        return FIELD_NAME_CACHE;
    }

    @Override
    protected ResultSet getTablesResultSet(DatabaseConnection db) throws SQLException
    {
        // Only list the tables of the connection's database; the driver reads a null catalog as
        // every database on the server.
        Connection connection = db.getConnection();
        return connection.getMetaData().getTables(connection.getCatalog(), null, null, new String[] {"TABLE"});
    }

    public int getMaximumLimit()
    {
        // 50,000,000 rows.
        return 50 * 1000000;
    }

    /**
     * Backslashes are doubled and single quotes doubled, then the text is wrapped in quotes. For
     * example, it's a\b becomes 'it''s a\\b'.
     */
    public String getStringConstant(String constant)
    {
        constant = StringUtils.replace(constant, "\\", "\\\\");
        constant = StringUtils.replace(constant, "'", "''");
        return '\'' + constant + '\'';
    }

    public String getEscapedDatabaseObjectName(String name)
    {
        return '`' + name + '`';
    }

    public String getDateDiffInSecondsExpression(String laterDate, String earlierDate)
    {
        // The difference of two Unix timestamps is in seconds. For example, 10:00:30 and 10:00:00
        // give 30.
        return "UNIX_TIMESTAMP(" + laterDate + ")-UNIX_TIMESTAMP(" + earlierDate + ")";
    }

    public String getModuloFunction(String dividend, String divisor)
    {
        return dividend + " % " + divisor;
    }

    @Override
    public String getSqlConditionalFunction(String lhs, String rhs, String equalValue, String unequalValue)
    {
        // Each operand is parenthesized so that operators inside lhs or rhs cannot split the
        // equality test.
        return "IF((" + lhs + ")=(" + rhs + ")," + equalValue + "," + unequalValue + ")";
    }

    @Override
    public String getSqlConditionalFunction(String expr, String trueValue, String falseValue)
    {
        return "IF((" + expr + ")," + trueValue + "," + falseValue + ")";
    }

    @Override
    public String getSqlLengthFunction(String expr)
    {
        return "CHAR_LENGTH(" + expr + ")";
    }

    @Override
    protected String getSqlContainsStringNonTrivial(String sqlExpr, String substring)
    {
        // LIKE with '!' as the escape character for wildcards.
        String escaped = substring;
        // Only the pattern is lowercased; sqlExpr is left as given.
        escaped = escaped.toLowerCase();
        // '!' is escaped first, so the '!' added by the next two steps is not doubled again.
        // Example: 50%_off! becomes 50!%!_off!!, giving LIKE '%50!%!_off!!%' ESCAPE '!'.
        escaped = StringUtils.replace(escaped, "!", "!!");
        escaped = StringUtils.replace(escaped, "_", "!_");
        escaped = StringUtils.replace(escaped, "%", "!%");

        return sqlExpr + " LIKE " + getStringConstant('%' + escaped + '%') + " ESCAPE '!'";
    }

    /**
     * primaryKey is an index into fields; a negative value means no primary key. That column also
     * gets AUTO_INCREMENT. Index clauses for fields with shouldIndex are written inline in the
     * same CREATE TABLE statement.
     */
    public void createTable(DatabaseConnection db, String tableNameRoot, String tableName, DataFieldInfo[] fields,
            int primaryKey) throws SQLException
    {
        StringBuffer sql = new StringBuffer(1024);
        sql.append("CREATE TABLE " + tableNameRoot + " (");
        for (int f = 0; f < fields.length; ++f) {
            DataValidator validator = fields[f].getValidator();
            String fieldName = db.getDialect().getNormalizedFieldName(tableName, fields[f]);
            if (f != 0) {
                sql.append(", ");
            }
            sql.append(getColumnDefinition(tableName, fields[f].getName(), fields[f].getType(), fields[f].getValidator()));
            sql.append(" NOT NULL");
            if (primaryKey == f) {
                sql.append(" AUTO_INCREMENT");
            }

            if (validator != null && validator.shouldIndex) {

                String indexName;
                // String fields get their index name from getNormalizedStringIndexName, other
                // types from getNormalizedIndexName.
                if (isStringField(fields[f].getType())) {
                    indexName = getNormalizedStringIndexName(tableName, fields[f].getName());
                }
                else {
                    indexName = getNormalizedIndexName(tableName, fields[f].getName());
                }
                sql.append(", INDEX " + indexName + "( " + fieldName);
                // A positive indexLength makes a prefix index over that many leading characters.
                // For example, 20 gives INDEX name( col(20) ).
                if (validator.indexLength > 0) {
                    sql.append('(').append(validator.indexLength).append(')');
                }
                sql.append(" )");
            }
        }
        if (primaryKey >= 0) {
            // Built from the same field entry that received AUTO_INCREMENT above.
            sql.append(", PRIMARY KEY( " + db.getDialect().getNormalizedFieldName(tableName, fields[primaryKey]) + " )");
        }
        sql.append(')');
        // create table & columns in UTF8 content, for multi-language support
        sql.append(" CHARACTER SET utf8");
        db.executeStatement(sql.toString());
    }

    /**
     * Returns the ADD COLUMN statement, optionally followed by an index statement, or null when no
     * statement could be built. Integer columns need a default that DatabaseUtils.getIntegerString
     * can render, and Date columns need a Date default. Otherwise nothing is added and the method
     * returns null.
     */
    public String[] getSqlAddColumn(String tableName, String fieldName, Class<?> dataType, DataValidator validator,
            Object defaultValue)
    {
        ArrayList<String> commands = new ArrayList<String>();

        String command = "ALTER TABLE " + getNormalizedTableName(tableName) + " ADD COLUMN "
                + getColumnDefinition(tableName, fieldName, dataType, validator);
        if (dataType == Integer.class) {
            String defaultString = DatabaseUtils.getIntegerString(defaultValue);
            if (defaultString != null) {
                command += " DEFAULT " + defaultString;
                commands.add(command);
            }
        }
        else if (isStringField(dataType)) {
            String defaultString = defaultValue.toString();
            // An empty default string adds no DEFAULT clause, but the column is still added.
            if (defaultString.length() > 0) {
                command +=  " DEFAULT " + getStringConstant(defaultString);
            }
            commands.add(command);
        }
        else if (dataType == Date.class && defaultValue instanceof Date) {
            command += " DEFAULT " + getDateConstant((Date) defaultValue);
            commands.add(command);
        }
        if (commands.isEmpty()) {
            log.error("Unknown data type: cannot convert Java class `"
                    + dataType + "` to MySQL type, data = " + defaultValue);
            return null;
        }
        // The index statement is only appended after the column statement, so callers running the
        // array in order add the column before indexing it.
        if (validator != null && validator.shouldIndex) {
            boolean stringField = isStringField(dataType);
            String indexCommand;
            if (stringField) {
                indexCommand = getSqlAddStringIndex(tableName, fieldName, validator);
            }
            else {
                indexCommand = getSqlAddIndex(tableName, fieldName, validator);
            }
            if (indexCommand != null) {
                commands.add(indexCommand);
            }
        }
        return commands.toArray(new String[commands.size()]);
    }

    public String getSqlModifyColumn(String tableName, String fieldName, Class<?> dataType,
                                     DataValidator validator)
    {
        return "ALTER TABLE " + getNormalizedTableName(tableName) + " MODIFY COLUMN " + getColumnDefinition(tableName,
                            fieldName, dataType, validator);
    }

    @Override
    public String getSqlAddIndex(String tableName, String fieldName, DataValidator validator)
    {
        // The ON clause uses the table-name root, while the index and field names are derived from
        // the field-table name.
        String tableNameRoot = getNormalizedTableName(tableName);
        String fieldTableName = getNormalizedTableNameForFields(tableName);

        if (validator != null && validator.shouldIndex) {
            String indexName = getNormalizedIndexName(fieldTableName, fieldName);
            String indexLengthString = "";
            if (validator.indexLength > 0) {
                indexLengthString = "(" + validator.indexLength + ")";
            }

            return "CREATE INDEX " + indexName + " ON " + tableNameRoot + " ( " +
                    getNormalizedFieldName(fieldTableName, fieldName) + indexLengthString + " )";
        }
        // Null means the field is not to be indexed.
        return null;
    }

    public String getSqlDeleteColumn(String tableName, String fieldName)
    {
        return "ALTER TABLE " + getNormalizedTableName(tableName) + " DROP COLUMN "
            + getNormalizedFieldName(getNormalizedTableNameForFields(tableName), fieldName);
    }

    public void createView(DatabaseConnection db, String viewName, String sqlSelect) throws SQLException
    {
        // OR REPLACE lets a call overwrite an existing view of the same name instead of failing.
        db.executeStatement("CREATE OR REPLACE VIEW " + viewName + " AS " + sqlSelect);
    }

    public void deleteView(DatabaseConnection db, String viewName) throws SQLException
    {
        db.executeStatement("DROP VIEW IF EXISTS " + viewName);
    }

    public void dropIndexIfExists(DatabaseConnection db, String tableName, String indexName)
    {
        // Every SQLException is swallowed, so a missing index and any other failure both return
        // silently.
        try {
            db.executeStatement("DROP INDEX " + indexName + " ON " + tableName);
        } catch (SQLException sqe) {
            // Failures are ignored.
        }
    }

    @Override
    public String setMaxRows(Statement statement, String query, int rows)
    {
        try {
            // The limit is set on the JDBC statement rather than written into the SQL, so the
            // query is returned unchanged. If setting it fails, the query runs with no row limit.
            statement.setMaxRows(rows);
        }
        catch (SQLException sqe) {
            log.warn("Exception setting row limit on statement.", sqe);
        }

        return query;
    }

    public boolean supportsMultipleValues()
    {
        return true;
    }

    public int getTransactionIsolationLevel()
    {
        return Connection.TRANSACTION_READ_UNCOMMITTED;
    }

    public int getMaximumBigStringLength()
    {
        // 4,194,304.
        return 4 * 1024 * 1024;
    }

    @Override
    public String getCastVarcharToInt(String fieldname)
    {
        return "CAST(" + fieldname + " AS SIGNED)";
    }

    @Override
    public String getCastIntToVarchar(String sqlExpression)
    {
        return "CAST( " + sqlExpression + " AS CHAR)";
    }

    public String getSqlAddSeconds(String dateExpr, String secsExpr)
    {
        // Convert the datetime expression to a DATETIME value
        dateExpr = "CAST(" + dateExpr + " AS DATETIME)";
        // ADDDATE( date , INTERVAL expr SECOND ) adds the given number of seconds.
        return "ADDDATE(" + dateExpr + ",INTERVAL (" + secsExpr + ") SECOND)";
    }

    public boolean isErrorTableDoesNotExist(String errorMessage)
    {
      // True only when the message starts with "Table" and also contains "doesn't exist". For
      // example, Table 'db.t' doesn't exist matches.
      if ((errorMessage.indexOf("Table") == 0) && (errorMessage.indexOf("doesn't exist") > 0))
          return true;
      else
          return false;
    }

    public boolean isErrorTableDoesNotExist(SQLException sqle)
    {
        return sqle.getErrorCode() == ER_NO_SUCH_TABLE;
    }

    public boolean isErrorDuplicateIndexName(Throwable t)
    {
        // Also false for null, since instanceof fails on null.
        if (!(t instanceof SQLException)) {
            return false;
        }

        SQLException sqle = (SQLException) t;
        return sqle.getErrorCode() == ER_DUP_KEYNAME;
    }

    private String getColumnDefinition(String tableName, String fieldName, Class<?> dataType, DataValidator validator)
    {
        // Field names are normalized against the field-table name rather than the table-name root.
        return getNormalizedFieldName(getNormalizedTableNameForFields(tableName), fieldName) + " "
                        + getSqlDataType(dataType, validator) + " NOT NULL";
    }

    private String getSqlDataType(Class<?> dataType, DataValidator validator)
    {
        if (dataType == String.class) {
            // With no validator, a string column defaults to VARCHAR(255).
            if (validator == null) {
                return "VARCHAR(255)";
            } else if (validator.max > 65535) {
                // TEXT holds 65535 bytes; max counts UTF-8 bytes (DatabaseUtils trims values to it).
                return "MEDIUMTEXT";
            } else if (validator.max > 255) {
                // max is checked before min == max, so any length above 255 becomes TEXT or MEDIUMTEXT.
                return "TEXT";
            } else if (validator.min == validator.max) {
                // Equal min and max of 255 or less gives a fixed-length column. For example, min =
                // max = 8 gives CHAR(8), and min 0 with max 100 gives VARCHAR(100).
                return "CHAR(" + validator.min + ")";
            } else {
                return "VARCHAR(" + validator.max + ")";
            }
        } else if (dataType == Integer.class) {
            if (validator == null) {
                return "INT";
            } else {
                // The digit count of max sets the display width and is capped at 10.
                int numDigits = NumberUtils.getNumDigits(validator.max);
                if (numDigits > 10) {
                    numDigits = 10;
                }
                String unsigned = validator.min >= 0 ? " UNSIGNED" : "";
                // A negative min adds one digit for the sign after the cap, so it can reach
                // INT(11). UNSIGNED is used only when min is 0 or more.
                if (validator.min < 0) {
                    ++numDigits;
                }
                return "INT("+ numDigits + ")" + unsigned;
            }
        } else if (dataType == Character.class) {
            return "CHAR(1)";
        }
        else if (dataType == Date.class) {
            return "DATETIME";
        }
        else {
            log.error("Unknown data type: cannot convert Java class `" + dataType + "` to MySQL type");
            // A null here is concatenated into the column definition by getColumnDefinition.
            return null;
        }
    }
}
