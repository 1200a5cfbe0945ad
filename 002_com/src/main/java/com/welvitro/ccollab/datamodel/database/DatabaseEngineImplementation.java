/*
 * Maps the engine's data-store operations (table creation, insert, update, delete and queries)
 * onto one relational DatabaseConnection, naming each table through the connection's dialect and
 * each column through the base class's field list for a data class. The constructor fixes the
 * transaction mode once from the dialect's isolation level. When transactions are on, close and
 * flush commit or roll back, and both then run or drop the queued command-line triggers depending
 * on whether that step succeeded. Write and query methods catch SQLException, log it and return
 * null or nothing, so callers see failure only through that return value.
 */
package com.welvitro.ccollab.datamodel.database;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineImplementationDataStoreBase;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.triggers.CommandLineTrigger;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IHasDatabaseConnection;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantInteger;
import org.apache.commons.lang3.ObjectUtils;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

/**
 * Implementation of the EngineImplementation that talks to a relational database.
 */
public class DatabaseEngineImplementation extends EngineImplementationDataStoreBase implements IHasDatabaseConnection {

    private static final boolean USE_PREPARED_STATEMENTS = false;

    private DatabaseConnection db;
    private ICollaboratorStoredProcedures storedProcedures;
    /**
     * Set once in the constructor: true when the dialect reports a positive isolation level, in
     * which case autocommit is off and changes persist only through the commit in flush or close.
     */
    private final boolean supportsTransactions;

    /**
     * Constructor
     *
     * @param connection SQL database connection
     * @param storedProcedures from database
     * @throws SQLException if anything goes wrong
     */
    public DatabaseEngineImplementation(DatabaseConnection connection, ICollaboratorStoredProcedures storedProcedures) throws SQLException {
        db = connection;
        this.storedProcedures = storedProcedures;

        int dbTransactionIsolationLevel = connection.getDialect().getTransactionIsolationLevel();
        // A level of zero or less is treated as no transaction support, so the connection
        // autocommits each statement and the commit and rollback calls below are skipped.
        if (dbTransactionIsolationLevel > 0) {
            supportsTransactions = true;
            db.getConnection().setTransactionIsolation(dbTransactionIsolationLevel);
            db.getConnection().setAutoCommit(false);
        } else {
            supportsTransactions = false;
            db.getConnection().setAutoCommit(true);
        }
    }

    /**
     * Closes down the engine, possibly committing or rolling back as appropriate
     */
    @Override
    public void close(boolean successful) {
        // Stays true unless the commit or rollback and the close all finish without SQLException;
        // it decides below whether queued triggers run or are dropped.
        boolean error = true;
        try {
            // The inner finally closes the connection even when commit or rollback throws; that
            // exception then reaches the outer catch, which only logs it.
            try {
                if (supportsTransactions) {
                    if (successful) {
                        db.getConnection().commit();
                    } else {
                        db.getConnection().rollback();
                    }
                }
            } finally {
                db.close();
            }
            error = false;
        } catch (SQLException e) {
            DatabaseConnection.getLog().warn("closing the JDBC connection", e);
        } finally {
            // Triggers run only after an error-free close that the caller marked successful; a
            // rollback request or any SQLException clears them instead.
            if (error || !successful) {
                CommandLineTrigger.clearAll();
            } else {
                CommandLineTrigger.executeAll();
            }
        }
    }

    @Override
    public void flush() {
        // Unlike close, the connection stays open; triggers also run after a flush when
        // transactions are off and nothing is committed.
        boolean error = true;
        try {
            if (supportsTransactions) {
                db.getConnection().commit();
            }
            error = false;
        } catch (SQLException e) {
            DatabaseConnection.getLog().warn("flushing the JDBC connection", e);
        } finally {
            if (error) {
                CommandLineTrigger.clearAll();
            } else {
                CommandLineTrigger.executeAll();
            }
        }
    }

    /**
     * Returns true if the database is still operational
     *
     * @return true if the database connection is still operational
     */
    @Override
    public boolean isValid() {
        Query query = new Query();
        query.appendColumn("activity", "id", Integer.class);
        // The WHERE clause compares 1 with 2, so the query never matches a row; it only shows that
        // the database can still run a statement against the activity table.
        query.appendWhereClause(new QueryComparison(new QueryConstantInteger(1, null), new QueryConstantInteger(2, null), QueryComparison.Operator.EQUAL, false));
        try {
            db.query(1, query);
            return true;
        } catch (SQLException sqle) {
            DatabaseConnection.getLog().info("Database is not valid: " + sqle.getMessage());
            return false;
        }
    }

    @Override
    public void getInfo(Map<String, Object> map) {
        map.put("type", "Database-backed");
        // If reading connection details fails, the message is stored under "error" and the "type"
        // entry put above is kept.
        try {
            map.putAll(DatabaseUtils.getHumanReadableConnectionInfo(db.getConnection()));
        } catch (SQLException e) {
            map.put("error", e.getMessage());
        }
    }

    /**
     * Drops any existing table with the same root name and recreates it with only the fields
     * present at databaseVersion, so rows already in that table are lost.
     */
    private void createTable(Set<String> tables, String dataClass, int databaseVersion, SearchSettings searchSettings) throws SQLException {
        String tableNameRoot = db.getDialect().getNormalizedTableName(dataClass);
        String tableName = db.getDialect().getNormalizedTableNameForFields(dataClass);
        List<DataFieldInfo> fields = new ArrayList<DataFieldInfo>();
        for (DataFieldInfo field : getFields(dataClass)) {
            if (field.isPresentWhen(databaseVersion)) {
                fields.add(field);
            }
        }

        int primaryKey = 0;
        if (tables.contains(tableNameRoot)) {
            db.deleteTable(tableNameRoot);
        }
        db.createTable(tableNameRoot, tableName, fields.toArray(DataFieldInfo.EMPTY_ARRAY), primaryKey, searchSettings);
    }

    @Override
    public void createDataClass(String dataClass, int databaseVersion) throws SQLException {
        createDataClass(dataClass, databaseVersion, null);
    }

    @Override
    public void createDataClass(String dataClass, int databaseVersion, SearchSettings searchSettings) throws SQLException {
        // Reads the current table set fresh on each call, whereas initializeDataStore reads it
        // once for all classes.
        createTable(db.getDialect().getTables(db), dataClass, databaseVersion, searchSettings);
    }

    @Override
    public DatabaseConnection getDatabaseConnection() {
        return db;
    }

    @Override
    public void initializeDataStore() throws SQLException {
        Set<String> tables = db.getDialect().getTables(db);
        Class<?>[] dataClasses = Engine.getAllDataClasses();
        // Every data class is created with this fixed version, so fields whose isPresentWhen is
        // false for it are left out of the tables.
        int databaseVersion = 828;
        for (Class<?> clazz : dataClasses) {
            createTable(tables, clazz.getName(), databaseVersion, null);
        }
    }

    @Override
    public Map createMap() {
        return new HashMap();
    }

    @Override
    public Map createMap(int initialSize) {
        return new HashMap(initialSize);
    }

    @Override
    public Map correctMap(Map map) {
        // Maps from createMap need no conversion, so the map is returned as is.
        return map;
    }

    @Override
    public Integer create(String clazz, Map data) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            DataFieldInfo[] fields = getFields(clazz);
            // Presence of the key counts, not its value: a map holding id mapped to null still
            // inserts with an id, passing null at index 0.
            boolean insertingWithId = data.containsKey("id");

            // the id field is only filled in when the caller supplies one
            Object[] rowData = new Object[fields.length];
            // Example: fields id, name, title with data holding only name and title start at index
            // 1 and give the row [null, name, title], and insert is told no id was supplied.
            for (int i = insertingWithId ? 0 : 1; i < rowData.length; i++) {
                rowData[i] = data.get(fields[i].getName());
            }

            // Returns whatever id insert reports; any SQLException gives null instead.
            return db.insert(tableNameRoot, tableName, fields, rowData, insertingWithId);
        } catch (SQLException e) {
            DatabaseConnection.getLog().error("Exception executing create: " + clazz + "\n", e);
            return null;
        }
    }

    @Override
    public void createMulti(String clazz, List<? extends Map<?, ?>> data) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            DataFieldInfo[] fields = getFields(clazz);

            Object[][] rows = new Object[data.size()][];

            for (int d = 0; d < rows.length; d++) {
                Object[] rowData = new Object[fields.length];
                for (int f = 0; f < rowData.length; f++) {
                    // Unlike create, every field including the first is filled, and a missing or
                    // null value falls back to the field's default; a row lacking title gets
                    // title's default value.
                    rowData[f] = ObjectUtils.defaultIfNull(data.get(d).get(fields[f].getName()), fields[f].getDefaultValue());
                }
                rows[d] = rowData;
            }

            // All rows go to the connection in one insert call; on error only a log entry remains
            // and the caller gets no signal.
            db.insert(tableNameRoot, tableName, fields, rows);
        } catch (SQLException e) {
            DatabaseConnection.getLog().error("Exception executing create: " + clazz + "\n", e);
        }
    }

    @Override
    public void save(String clazz, Map data) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            DataFieldInfo[] fields = getFields(clazz);

            ArrayList<DataFieldInfo> fieldsToUpdate = new ArrayList<DataFieldInfo>();
            ArrayList<Object> values = new ArrayList<Object>();

            // skip the id field; it identifies the row to update
            for (int f = 1; f < fields.length; f++) {
                DataFieldInfo field = fields[f];
                String fieldName = field.getName();
                // containsKey rather than a null check, so a key mapped to null sets that column
                // to null, while an absent key leaves the column unchanged.
                if (data.containsKey(fieldName)) {
                    fieldsToUpdate.add(field);
                    values.add(data.get(fieldName));
                }
            }

            // The row is chosen by the id entry, which is cast to Integer; only the columns
            // collected above are written.
            db.update(tableNameRoot, tableName, fieldsToUpdate.toArray(DataFieldInfo.EMPTY_ARRAY), values.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY), (Integer) data.get("id"));
        } catch (SQLException e) {
            DatabaseConnection.getLog().warn("Exception executing save: " + clazz + "\n", e);
        }
    }

    @Override
    public void delete(String clazz, Integer id) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            // Failures are only logged at warn level, so callers cannot tell whether the row was
            // removed.
            db.delete(tableNameRoot, tableName, id);
        } catch (SQLException e) {
            DatabaseConnection.getLog().warn("Exception executing delete: " + clazz + "\n", e);
        }
    }

    @Override
    public ICollaboratorStoredProcedures getStoredProcedures() {
        return storedProcedures;
    }

    @Override
    public com.welvitro.database.IDatabaseDialect getDatabaseDialect() {
        return db.getDialect();
    }
    
    @Override
    public List<Object[]> query(int maxResults, Query query) {
        try {
            // A null result means an SQLException occurred, which has been logged together with
            // the failing query.
            return db.query(maxResults, query);
        } catch (SQLException e) {
            db.logSqlError(e, query);
            return null;
        }
    }
    
    @Override
    public List<Object[]> querySql(int max, String sql, Class<?>[] returnTypes) {
        try {
            // Same failure contract as query: null after the SQL text is logged.
            return db.querySql(max, sql, returnTypes);
        } catch (SQLException e) {
            db.logSqlError(e, sql, "");
            return null;
        }
    }

    @Override
    public void setLoggingSqlErrors(boolean loggingErrors) {
        // The flag is stored on the connection rather than on this engine.
        db.setLoggingSqlErrors(loggingErrors);
    }
}
