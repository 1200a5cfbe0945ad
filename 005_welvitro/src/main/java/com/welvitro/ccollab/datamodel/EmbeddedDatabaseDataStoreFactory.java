/*
 * Creates an engine data store backed by an embedded HSQLDB database kept in files. The static
 * initializer loads the HSQLDB JDBC driver when the class is initialized, before createDataStore
 * runs. createDataStore then opens a file connection, wraps it in a Hypersonic dialect connection
 * and passes it, with a matching stored-procedure set, to the engine implementation.
 */
package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.database.HypersonicCollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.database.DatabaseEngineImplementation;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.DatabaseDialectHypersonic;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.SQLException;

public class EmbeddedDatabaseDataStoreFactory {
  static {
    loadDriver();
  }

  public final static IEngineImplementationDataStore createDataStore(String databasePath)
          throws SQLException
  {
    // The given path follows the file URL prefix, so it names the database files on disk.
    Connection connection = DriverManager.getConnection("jdbc:hsqldb:file:" + databasePath, "sa", "");
    final DatabaseConnection db = new DatabaseConnection(new DatabaseDialectHypersonic(connection), connection);
    return new DatabaseEngineImplementation(db, new HypersonicCollaboratorStoredProcedures(db));
  }

  private static void loadDriver() {
    try {
      Class driverClazz = Class.forName("org.hsqldb.jdbcDriver");
      // Failures here are only printed, so class initialization still completes.
      driverClazz.newInstance();
    }
    catch (InstantiationException ie) { ie.printStackTrace(); }
    catch (java.lang.IllegalAccessException iae) { iae.printStackTrace(); }
    catch (ClassNotFoundException cnfe) { cnfe.printStackTrace(); }
  }
}
