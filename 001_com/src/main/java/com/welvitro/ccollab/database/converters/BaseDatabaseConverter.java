/*
 * Adds shared context to a converter chain: stored procedures given at construction, the inherited
 * connection, and the engine recorded at the start of each convert. Because convert stores the
 * engine before running the chain, getEngine returns null until the first convert and afterwards
 * gives the latest engine.
 */
package com.welvitro.ccollab.database.converters;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.database.ICollaboratorStoredProcedures;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineImplementationDataStore;
import com.welvitro.database.DatabaseConnection;
import com.welvitro.database.IDatabaseDialect;
import com.welvitro.database.IOracleDatabaseDialect;

public abstract class BaseDatabaseConverter extends BaseConverterContainer implements IConverterProps
{
   private ICollaboratorStoredProcedures storedProcedures;
   private Engine engine;

   public static final String ERROR_NOT_ORACLE_DIALECT = "Current database dialect is not an Oracle dialect instance."; //$NON-NLS-1$

   public BaseDatabaseConverter(DatabaseConnection connection, ICollaboratorStoredProcedures storedProcedures) {
      super(connection);
      this.storedProcedures = storedProcedures;
   }

   public int convert(Engine engine, int dataVersion) throws CollaboratorDatabaseException
   {
      // The engine is set before the chain runs so that converters holding this object can read it
      // through these getters while they work.
      this.engine = engine;
      return super.convert(engine, dataVersion);
   }

   public Engine getEngine()
   {
      return engine;
   }

   public DatabaseConnection getConnection()
   {
      return connection;
   }

   public IDatabaseDialect getDialect()
   {
      return connection.getDialect();
   }

   public IOracleDatabaseDialect getOracleDialect()
   {
      IDatabaseDialect dialect = getDialect();
      // Any non-Oracle dialect, including a null one, fails here with an AssertionError instead of
      // a later class cast error.
      if (!(dialect instanceof IOracleDatabaseDialect)) {
         throw new AssertionError(ERROR_NOT_ORACLE_DIALECT);
      }
      return (IOracleDatabaseDialect) dialect;
   }


   public ICollaboratorStoredProcedures getStoredProcedures()
   {
      return storedProcedures;
   }

   public IEngineImplementationDataStore getEngineDataStore()
   {
      return engine.getImplData();
   }
}
