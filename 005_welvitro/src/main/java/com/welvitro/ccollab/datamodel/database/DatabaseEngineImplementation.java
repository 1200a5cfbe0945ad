/*
 * Implements the engine's data store on top of one JDBC connection, mapping each data class to
 * tables named by the connection's dialect and each record to a Map of field name to value. The
 * constructor decides once whether transactions are used: a dialect isolation level above none
 * turns autocommit off, and then flush and close must commit or roll back. Writes go through
 * create, createMulti, save and delete, which look up field metadata with getFields and turn the
 * Map into a positional row array in field order. Most operations catch SQLException and log it,
 * returning null or nothing, so callers see failure only through those results.
 */
package com.welvitro.ccollab.datamodel.database;

import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineImplementationDataStoreBase;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IHasDatabaseConnection;
import com.welvitro.database.query.Query;

import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.apache.commons.lang.ObjectUtils;

public class DatabaseEngineImplementation extends EngineImplementationDataStoreBase implements IHasDatabaseConnection
{
    private DatabaseConnection db;
    private ICollaboratorStoredProcedures storedProcedures;
    /**
     * Fixed at construction. It decides whether flush and close issue commit or rollback at all.
     */
    private final boolean supportsTransactions;

    public DatabaseEngineImplementation(DatabaseConnection databaseConnection, ICollaboratorStoredProcedures storedProcedures) throws SQLException
    {
        db = databaseConnection;
        this.storedProcedures = storedProcedures;

        int dbTransactionIsolationLevel = databaseConnection.getDialect().getTransactionIsolationLevel();
        // TRANSACTION_NONE is 0, so any real isolation level enables explicit transactions with
        // autocommit off. Otherwise every statement commits on its own.
        if( dbTransactionIsolationLevel > Connection.TRANSACTION_NONE )
        {
            supportsTransactions = true;
            db.getConnection().setTransactionIsolation(dbTransactionIsolationLevel);
            db.getConnection().setAutoCommit(false);
        }
        else
        {
            supportsTransactions = false;
            db.getConnection().setAutoCommit(true);
        }
    }

    /**
     * Commit or rollback applies only with transactions on. In autocommit mode the flag is ignored
     * because changes are already persisted. If commit or rollback throws, the connection is still
     * closed and only a warning is logged.
     */
    public void close(boolean commit)
    {
        try
        {
          try
          {
          if( supportsTransactions )
          {
            if( commit )
              db.getConnection().commit();
            else
              db.getConnection().rollback();
          }
          }
          finally
          {
            // Runs whether or not commit or rollback threw. A failure from close itself is also
            // caught below.
            db.close();
          }
        }
        catch( SQLException e )
        {
            DatabaseConnection.getLog().warn("closing the JDBC connection", e);
        }
    }

    public void flush()
    {
      try
      {
        // In autocommit mode there is nothing pending, so flush does nothing.
        if( supportsTransactions )
          db.getConnection().commit();
      }
      catch( SQLException e )
      {
        DatabaseConnection.getLog().warn("flushing the JDBC connection", e);
      }
    }

    public boolean isValid()
    {
        Query query = new Query();
        // A one-row select on the activity id column. Any SQLException, such as a missing table or
        // a dead connection, reports the store as invalid.
        query.appendColumn("activity", "id", Integer.class);
        try
        {
            db.query(1, query);
            return true;
        }
        catch( SQLException sqle )
        {
            DatabaseConnection.getLog().info("Database is not valid: " + sqle.getMessage());
            return false;
        }
    }

    public void getInfo(Map map)
    {
        map.put("type", "Database-backed");

        try
        {
            DatabaseMetaData databaseMeta = db.getConnection().getMetaData();
            map.put("JDBC", "v" + databaseMeta.getJDBCMajorVersion() + "." + databaseMeta.getJDBCMinorVersion());
            map.put("JDBC Connection URL", databaseMeta.getURL());
            map.put("JDBC Driver", databaseMeta.getDriverName());
            map.put("JDBC Driver Version", databaseMeta.getDriverVersion());
            map.put("Database Server", databaseMeta.getDatabaseProductName() + " v" + databaseMeta.getDatabaseProductVersion());
        }
        catch( SQLException e )
        {
            // Entries added before the failing metadata call stay in the map beside the error.
            map.put("error", e.getMessage());
        }
    }

    /**
     * An existing table is dropped before the new one is created, so its rows are lost. Field
     * index 0 is passed as the primary key argument.
     */
    private void createTable(Set<String> tables, String dataClass) throws SQLException
    {
        String tableNameRoot = db.getDialect().getNormalizedTableName(dataClass);
        String tableName = db.getDialect().getNormalizedTableNameForFields(dataClass);
        DataFieldInfo[] fields = getFields(dataClass);
        int primaryKey = 0;

        if( tables.contains(tableNameRoot) )
        {
            db.deleteTable(tableNameRoot);
        }

        db.createTable(tableNameRoot, tableName, fields, primaryKey);
    }

    public void createDataClass(String dataClass) throws SQLException
    {
      createTable(db.getTables(), dataClass);
    }

    public DatabaseConnection getDatabaseConnection()
    {
      return db;
    }

    public void initializeDataStore() throws SQLException
    {
        // The table list is read once before the loop, so tables created inside it are not in this
        // set.
        Set<String> tables = db.getTables();

        Class[] dataClasses = Engine.getAllDataClasses();
        for( int k = 0; k < dataClasses.length; k++ )
        {
            createTable(tables, dataClasses[k].getName());
        }
    }

    public Map createMap()
    {
        return new HashMap();
    }

    public Map createMap(int capacity)
    {
        return new HashMap(capacity);
    }

    public Integer create(String clazz, Map data)
    {
        try
        {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            DataFieldInfo[] fields = getFields(clazz);

            // Field 0 is the slot that is filled only when the map carries an id key. Otherwise it
            // stays null and insertingWithId is false.
            boolean insertingWithId = data.containsKey("id");

            Object[] rowData = new Object[fields.length];
            for( int k = (insertingWithId ? 0 : 1); k < rowData.length; k++ )
            {
                // Fields missing from the map are inserted as null. No defaults are applied here,
                // unlike createMulti.
                rowData[k] = data.get(fields[k].getName());
            }

            return db.insert(tableNameRoot, tableName, fields, rowData, insertingWithId);
        }
        catch( SQLException e )
        {
            DatabaseConnection.getLog().warn("Exception executing create: " + clazz + "\n", e);
            // Null signals a failed insert. The exception is only logged.
            return null;
        }
    }

    @SuppressWarnings("unchecked")
    public void createMulti(String clazz, List<Map> dataList)
    {
        try
        {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            DataFieldInfo[] fields = getFields(clazz);

            Object[][] rows = new Object[dataList.size()][];
            for( int i = 0; i < rows.length; i++ )
            {
                Object[] rowData = new Object[fields.length];
                for( int k = 0; k < rowData.length; k++ )
                {
                    // Unlike create, every field including index 0 is read, and a missing or null
                    // value falls back to the field's default value.
                    rowData[k] = ObjectUtils.defaultIfNull(dataList.get(i).get(fields[k].getName()), fields[k].getDefaultValue());
                }
                rows[i] = rowData;
            }

            db.insert(tableNameRoot, tableName, fields, rows);
        }
        catch( SQLException e )
        {
            DatabaseConnection.getLog().warn("Exception executing create: " + clazz + "\n", e);
        }
    }

    public void save(String clazz, Map data)
    {
        try
        {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            DataFieldInfo[] fields = getFields(clazz);

            Object[] values = new Object[fields.length];
            // Index 0 is skipped. The id is passed separately and must be an Integer, or the cast
            // throws ClassCastException, which is not caught.
            for( int k = 1; k < values.length; k++ )
            {
                values[k] = data.get(fields[k].getName());
            }
            db.update(tableNameRoot, tableName, fields, values, (Integer)data.get("id"));
        }
        catch( SQLException e )
        {
            DatabaseConnection.getLog().warn("Exception executing save: " + clazz + "\n", e);
        }
    }

    public void delete(String clazz, Integer idToDelete)
    {
        try
        {
            String tableNameRoot = db.getDialect().getNormalizedTableName(clazz);
            String tableName = db.getDialect().getNormalizedTableNameForFields(clazz);
            db.delete(tableNameRoot, tableName, idToDelete);
        }
        catch( SQLException e )
        {
            DatabaseConnection.getLog().warn("Exception executing delete: " + clazz + "\n", e);
        }
    }

    public ICollaboratorStoredProcedures getStoredProcedures()
    {
        return storedProcedures;
    }

    @SuppressWarnings("unchecked")
    public List query(int maxResults, Query query)
    {
        try
        {
            return db.query(maxResults, query);
        }
        catch( SQLException e )
        {
            db.logSqlError(e, query);
            // Null, not an empty list, marks a failed query after the error is logged.
            return null;
        }
    }

    public List<Map<String, Object>> queryObjectsByIds(String clazz, Integer[] objectIds)
    {
      if( objectIds.length == 0 )
        return Collections.EMPTY_LIST;


      DataFieldInfo[] fields = getFields(clazz);

      ArrayList<Map<String, Object>> result = new ArrayList<Map<String, Object>>(objectIds.length);

      IQueryResultStream iterator = getStoredProcedures().queryObjectsByIds(clazz, objectIds, fields);

      try
      {

        int nColumns = fields.length;
        String[] columnNames = new String[nColumns];
        for(int i = 0; i < nColumns; ++i)
          columnNames[i] = fields[i].name;
        Object[] row;
        // read returns null once the stream is exhausted.
        while( (row = iterator.read()) != null )
        {
          // A capacity of twice the column count keeps the map under the default 0.75 load factor,
          // so it never resizes.
          HashMap<String, Object> rowMap = new HashMap<String, Object>(nColumns * 2);
          for(int i = 0; i < nColumns; ++i)
            rowMap.put(columnNames[i], row[i]);
          result.add(rowMap);
        }
        return result;
      }
      finally
      {
        // The stream is closed even when reading throws.
        iterator.close();
      }
    }

    public void setLoggingSqlErrors(boolean loggingErrors)
    {
        db.setLoggingSqlErrors(loggingErrors);
    }
}
