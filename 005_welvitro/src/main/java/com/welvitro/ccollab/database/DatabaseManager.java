/*
 * Maps the database product name that a JDBC connection's metadata reports to one of four
 * registered database types, each holding a factory that builds the matching engine
 * implementation. Each nested type instance adds itself to a shared registry when it is
 * constructed, so the four static constants fill that registry during class initialization.
 * initializeDatabaseType must succeed once before getDatabaseType returns a type and before any of
 * the is* checks can return true. After a match, the chosen type is kept, and later calls return
 * true without reading the connection.
 */
package com.welvitro.ccollab.database;

import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseUtils;
import com.welvitro.database.QueryExecutionMonitor;
import com.welvitro.util.Strings;

import java.sql.Connection;
import java.sql.SQLException;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DatabaseManager
{
  /** This type allows for diverse implementation of the DatabaseEngineImplementation. */
  public static final class DatabaseType
  {
    /**
     * Registry of every constructed type, keyed by its lowercased name so that lookups ignore
     * case.
     */
    private static final HashMap<String, DatabaseType> databaseTypes = new HashMap<String, DatabaseType>();

    private final String dbName;
    private final IDatabaseEngineImplementationFactory factory;

    private DatabaseType( String dbName, IDatabaseEngineImplementationFactory factory )
    {
      this.dbName = dbName;
      this.factory = factory;
      synchronized( databaseTypes )
      {
        // A second type whose name lowercases to the same key replaces the earlier entry.
        databaseTypes.put( dbName.toLowerCase(), this );
      }
    }

    public final String getDbName()
    {
      return dbName;
    }

    /** Creates a DatabaseEngineImplementation based on the given database connection. */
    public DatabaseEngineImplementation getEngineImpl( Connection connection, QueryExecutionMonitor monitor ) throws SQLException
    {
      return factory.createImpl( connection, monitor );
    }

    /** Returns a DatabaseType for the specified database connection string, or
     * <code>null</code> if the connection string is not known. */
    public static final DatabaseType getDatabaseType( String connectionString )
    {
      // Lowercases the argument to match the keys, so "mysql" and "MySQL" both find DB_MYSQL; an
      // unknown name gives null, and a null argument throws NullPointerException.
      return databaseTypes.get( connectionString.toLowerCase() );
    }
  }

  /**
   * Each name must equal the driver's reported product name, ignoring case, or
   * initializeDatabaseType logs an unknown database and returns false.
   */
  public static final DatabaseType DB_HYPERSONIC = new DatabaseType(
      "HSQL Database Engine",
      new HypersonicDatabaseEngineImplementationFactory() );

  public static final DatabaseType DB_MYSQL = new DatabaseType(
      "MySQL",
      new MySQLDatabaseEngineImplementationFactory() );

  public static final DatabaseType DB_SQLSERVER = new DatabaseType(
      "Microsoft SQL Server",
      new SQLServerDatabaseEngineImplementationFactory() );

  public static final DatabaseType DB_ORACLE = new DatabaseType(
      "Oracle",
      new OracleDatabaseEngineImplementationFactory() );


  private static final Log log = LogFactory.getLog( DatabaseManager.class );

  /** Globally-set singleton database type. */
  private static DatabaseType databaseType = null;

  /** Initializes the database type based on a given database connection. */
  public static synchronized boolean initializeDatabaseType( Connection connection )
  {
    // Only the first successful call inspects the connection; a failed lookup leaves the field
    // null, so a later call tries again.
    if( databaseType == null )
    {
      try
      {
        String dbName = getDatabaseProductName( connection );
        log.info( "Database is: " + dbName );
        log.info( "Database Connection: " + Strings.getDebugString(
            DatabaseUtils.getHumanReadableConnectionInfo( connection ) ) );
        // Set even when the lookup returns null, which keeps the global type uninitialized.
        databaseType = DatabaseType.getDatabaseType( dbName );
        if( databaseType != null )
        {
          return true;
        }
        else
        {
          log.fatal( "unknown database: " + dbName );
          return false;
        }
      }
      catch( SQLException sql )
      {
        // A failure while reading metadata is logged and reported as false, leaving the type
        // unset.
        log.error( "Could not get database type from connection." , sql );
        return false;
      }
    }
    else
    {
      return true;
    }
  }

  public static String getDatabaseProductName( Connection connection ) throws SQLException
  {
    return connection.getMetaData().getDatabaseProductName();
  }

  /** Gets the global database type. */
  public static synchronized DatabaseType getDatabaseType()
  {
    // Null until initializeDatabaseType has matched a known product name.
    return databaseType;
  }

  public static boolean isOracle()
  {
    // Identity comparison works because each type exists as a single static instance; before
    // initialization all four checks return false.
    return getDatabaseType() == DB_ORACLE;
  }

  public static boolean isHyperSql()
  {
    return getDatabaseType() == DB_HYPERSONIC;
  }

  public static boolean isMySql()
  {
    return getDatabaseType() == DB_MYSQL;
  }

  public static boolean isSqlServer()
  {
    return getDatabaseType() == DB_SQLSERVER;
  }
}
