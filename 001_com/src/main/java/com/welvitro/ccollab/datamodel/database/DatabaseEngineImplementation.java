/*
 * Backs the engine's data store with a JDBC connection. It creates a table per data class, turns
 * field-name maps into insert, update and delete calls on DatabaseConnection, runs queries, and
 * ends work by committing or rolling back. The constructor decides from the dialect's isolation
 * level whether transactions are used, and that choice drives close and flush. Both close and
 * flush run queued CommandLineTrigger work only after a successful commit and otherwise clear it.
 * The data methods catch SQLException, log it and return null or nothing instead of throwing.
 */
package com.welvitro.ccollab.datamodel.database;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineImplementationDataStoreBase;
import com.welvitro.ccollab.datamodel.NotUpdatable;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.search.SearchSettings;
import com.welvitro.ccollab.datamodel.triggers.CommandLineTrigger;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.IHasDatabaseConnection;
import com.welvitro.database.query.Query;
import com.welvitro.database.query.QueryComparison;
import com.welvitro.database.query.QueryConstantInteger;
import com.welvitro.util.commons.ObjectUtils;

import java.lang.reflect.Field;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ArrayUtils;

public class DatabaseEngineImplementation extends EngineImplementationDataStoreBase implements IHasDatabaseConnection {
    private static final boolean USE_PREPARED_STATEMENTS = false;

    private DatabaseConnection db;
    private ICollaboratorStoredProcedures storedProcedures;
    /**
     * This is fixed at construction. When it is false, close and flush skip commit and rollback
     * because every statement commits on its own.
     */
    private final boolean supportsTransactions;

    public DatabaseEngineImplementation(DatabaseConnection db, ICollaboratorStoredProcedures storedProcedures) throws SQLException {
        this.db = db;
        this.storedProcedures = storedProcedures;

        // A level of zero or less means the dialect has no transactions, so the connection is left
        // in auto-commit. Otherwise the level is applied and auto-commit is turned off, so writes
        // wait for close or flush to commit them.
        int tx = db.getDialect().getTransactionIsolationLevel();
        if (tx > 0) { // transactions are supported
            this.supportsTransactions = true;
            this.db.getConnection().setTransactionIsolation(tx);
            this.db.getConnection().setAutoCommit(false);
        }
        else {
            this.supportsTransactions = false;
            this.db.getConnection().setAutoCommit(true);
        }
    }

    /**
     * Closes the database.
     *
     * @param commit if true, commit the transaction; otherwise roll it back.  Ignored
     * when the database does not support transactions.
     */
    @Override
    public void close(boolean commit) {
        // Becomes true only when the commit or rollback step and db.close both finish without
        // SQLException.
        boolean commitSucceeded = false;
        try {
            try {
                // An already closed connection skips this step. The inner finally closes db even
                // if commit or rollback throws, and that exception then reaches the outer catch
                // with commitSucceeded still false.
                if (supportsTransactions && !this.db.getConnection().isClosed()) {
                    if (commit) {
                        db.getConnection().commit();
                    }
                    else {
                        db.getConnection().rollback();
                    }
                }
            }
            finally {
                db.close();
            }
            commitSucceeded = true;
        }
        catch (SQLException e) {
            DatabaseConnection.getLog().warn("closing the JDBC connection", e);
        }
        finally {
            // Triggers run only when commit was requested and nothing threw. A rollback request or
            // a failure clears them. On a database without transactions, commit true still runs
            // them, since nothing is committed yet commitSucceeded becomes true.
            if (commitSucceeded && commit) {
                CommandLineTrigger.executeAll();
            }
            else {
                CommandLineTrigger.clearAll();
            }
        }
    }

    @Override
    public void flush() {
        boolean commitSucceeded = false;
        try {
            // Commits without closing, so the connection stays usable for later work. Without
            // transaction support nothing is committed here, yet the triggers still run.
            if (supportsTransactions && !this.db.getConnection().isClosed()) {
                db.getConnection().commit();
            }
            commitSucceeded = true;
        }
        catch (SQLException e) {
            DatabaseConnection.getLog().warn("flushing the JDBC connection", e);
        }
        finally {
            if (commitSucceeded) {
                CommandLineTrigger.executeAll();
            }
            else {
                CommandLineTrigger.clearAll();
            }
        }
    }

    @Override
    public boolean isValid() {
        // The query's rows are ignored. Only whether db.query throws decides validity, so a
        // missing activity table or a dead connection both report false.
        Query query = new Query();
        query.appendColumn("activity", "id", Integer.class);
        query.appendWhereClause(new QueryComparison(new QueryConstantInteger(1, null), new QueryConstantInteger(2, null),
                QueryComparison.Operator.EQUAL, false));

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
        // The type entry is set before the connection is read, so on failure the map holds type
        // and error but no connection details.
        map.put("type", "Database-backed");
        try {
            map.putAll(DatabaseUtils.getHumanReadableConnectionInfo(db.getConnection()));
        }
        catch (SQLException e) {
            map.put("error", e.getMessage());
        }
    }

    /**
     * Any existing table with the same root name is dropped first, which loses its rows. Only
     * fields present at databaseVersion become columns. The primary key argument is 0, matching
     * create and save, which treat field 0 as the id column.
     */
    private void createTable(Set<String> databaseTables, String modelClassName, int databaseVersion, SearchSettings searchSettings) throws SQLException {
        String tableNameRoot = db.getDialect().getNormalizedTableName(modelClassName);
        String tableName = db.getDialect().getNormalizedTableNameForFields(modelClassName);

        List<DataFieldInfo> dataFieldsToCreate = new ArrayList<DataFieldInfo>();
        for(DataFieldInfo dataFieldInfo: getFields(modelClassName)) {
            if(dataFieldInfo.isPresentWhen(databaseVersion)) {
                dataFieldsToCreate.add(dataFieldInfo);
            }
        }

        final int primaryKey = 0;
        if (databaseTables.contains(tableNameRoot)) {
            db.deleteTable(tableNameRoot);
        }
        db.createTable(tableNameRoot, tableName, dataFieldsToCreate.toArray(DataFieldInfo.EMPTY_ARRAY), primaryKey, searchSettings);
    }

    @Override
    public void createDataClass(String dataClassName, int databaseVersion) throws SQLException {
        createDataClass(dataClassName, databaseVersion, null);
    }

    @Override
    public void createDataClass(String dataClassName, int databaseVersion, SearchSettings searchSettings) throws SQLException {
        // The current table list lets createTable decide whether it must drop the table first.
        Set<String> tables = db.getDialect().getTables(db);
        createTable(tables, dataClassName, databaseVersion, searchSettings);
    }

    @Override
    public DatabaseConnection getDatabaseConnection() {
        return db;
    }

    @Override
    public void initializeDataStore() throws SQLException {
        Set<String> tables = db.getDialect().getTables(db);
        for (Class<?> clazz : Engine.getAllDataClasses()) {
            // Every data class is created at version 887 with no search settings, replacing any
            // table that already exists.
            createTable(tables, clazz.getName(), 887, null);
        }
    }

    @Override
    public Map createMap() {
        return new HashMap();
    }

    @Override
    public Map createMap(int count) {
        return new HashMap(count);
    }

    @Override
    public Map correctMap(Map source) {
        return source;
    }

    @Override
    public Integer create(String modelClassName, Map objectData) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(modelClassName);
            String tableName = db.getDialect().getNormalizedTableNameForFields(modelClassName);

            DataFieldInfo[] fields = getFields(modelClassName);

            // the "id" column is only written when the caller supplies it
            boolean jamItIn = objectData.containsKey("id");
            // Without a supplied id the loop starts at 1, so values[0] stays null. For fields [id,
            // name, owner] and the map {name, owner}, values becomes [null, name, owner] and
            // jamItIn is false, which tells insert not to write the id.
            Object[] values = new Object[fields.length];
            for (int col = jamItIn ? 0 : 1; col < values.length; col++) {
                values[col] = objectData.get(fields[col].getName());
            }
            Integer id = db.insert(tableNameRoot, tableName, fields, values, jamItIn);
            return id;
        }
        catch (SQLException e) {
            // A failure returns null instead of an id, so callers must check for it.
            DatabaseConnection.getLog().error("Exception executing create: " + modelClassName + "\n", e);
            return null;
        }
    }

    @Override
    public void importData(String name, List<? extends Map<?, ?>> data) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(name);
            String tableName = db.getDialect().getNormalizedTableNameForFields(name);
            DataFieldInfo[] fields = getFields(name);

            Object[][] values = new Object[data.size()][];

            // Unlike create, every column, field 0 included, is filled. A missing or null value
            // falls back to the field's default, and all rows reach db.insert in a single call.
            // Errors are logged and swallowed, so a failed import still returns normally.
            for (int i = 0; i < values.length; i++) {
                Object[] objects = new Object[fields.length];
                for (int col = 0; col < objects.length; col++) {
                    objects[col] = ObjectUtils.defaultIfNull(data.get(i).get(fields[col].getName()), fields[col].getDefaultValue());
                }
                values[i] = objects;
            }
            db.insert(tableNameRoot, tableName, fields, values);
        }
        catch (SQLException e) {
            DatabaseConnection.getLog().error("Exception executing create: " + name + "\n", e);
        }
    }

    /**
     * Fields marked NotUpdatable are left out of every save, so an update never overwrites them.
     */
    private boolean shouldSkipFieldUpdate(DataFieldInfo fieldInfo){
        final Field field = fieldInfo.getField();
        return field.isAnnotationPresent(NotUpdatable.class);
    }

    @Override
    public void save(String modelClassName, Map objectData) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(modelClassName);
            String tableName = db.getDialect().getNormalizedTableNameForFields(modelClassName);

            DataFieldInfo[] fieldsAll = getFields(modelClassName);
            ArrayList<DataFieldInfo> fields = new ArrayList<DataFieldInfo>();
            ArrayList<Object> values = new ArrayList();

            // Starting at 1 keeps the id column out of the written fields; the id selects the row
            // instead. Only keys present in the map are written, and a key mapped to null writes
            // null. For {id:5, name:"x"}, only name is set to "x", on row 5.
            for (int col = 1; col < fieldsAll.length; col++) {
                DataFieldInfo dataField = fieldsAll[col];

                String fieldName = dataField.getName();
                if (shouldSkipFieldUpdate(dataField)) {
                    continue;
                }

                if (objectData.containsKey(fieldName)) {
                    fields.add(dataField);
                    values.add(objectData.get(fieldName));
                }
            }
            db.update(tableNameRoot, tableName,
                      fields.toArray(DataFieldInfo.EMPTY_ARRAY),
                      values.toArray(ArrayUtils.EMPTY_OBJECT_ARRAY),
                      (Integer)objectData.get("id"));
        }
        catch (SQLException e) {
            DatabaseConnection.getLog().warn("Exception executing save: " + modelClassName + "\n", e);
        }
    }

    @Override
    public void delete(String modelClassName, Integer objectId) {
        try {
            String tableNameRoot = db.getDialect().getNormalizedTableName(modelClassName);
            String tableName = db.getDialect().getNormalizedTableNameForFields(modelClassName);
            // Errors are logged as warnings and not rethrown, so callers cannot tell a failed
            // delete from a successful one.
            db.delete(tableNameRoot, tableName, objectId);
        }
        catch (SQLException e) {
            DatabaseConnection.getLog().warn("Exception executing delete: " + modelClassName + "\n", e);
        }
    }

    @Override
    public ICollaboratorStoredProcedures getStoredProcedures() {
        return storedProcedures;
    }

    @Override
    public IDatabaseDialect getDatabaseDialect() {
        return db.getDialect();
    }

    @Override
    public List<Object[]> query(int max, Query query) {
		// On SQLException the error goes to db.logSqlError and null is returned, so callers must
		// tell null, meaning failure, apart from an empty list.
		try {
			return db.query(max, query);
		} catch (SQLException e) {
			db.logSqlError(e, query);
			return null;
		}
	}

	@Override
	public List<Object[]> querySql(int max, String sql, Class<?>[] returnTypes) {
		try {
			return db.querySql(max, sql, returnTypes);
		} catch (SQLException e) {
			db.logSqlError(e, sql, "");
			return null;
		}
	}

	@Override
	public void setLoggingSqlErrors(boolean loggingErrors) {
		// The flag goes to the shared connection, so it affects every later query and querySql
		// made through db.
		db.setLoggingSqlErrors(loggingErrors);
	}
}
