/*
 * Performs one upgrade step of the stored data version. It acts only when the incoming version
 * equals supportedVersion: it runs doConvert, records the next version and saves the engine. Any
 * other version passes through unchanged, so many such steps can sit in one chain and fire in
 * order.
 */
package com.welvitro.ccollab.database.converters;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseVersionConverter implements IDatabaseConverter
{
   public static final String LOG_MESSAGE_START_UPGRADE = "Upgrading database from version %d to version %d: Release %s";
   public static final String LOG_MESSAGE_FINISH_UPGRADE = "Database was successfully upgraded to version %d";

   protected final Log log = LogFactory.getLog(getClass());
   protected IConverterProps converterProps;
   private String releaseVersion;
   protected int supportedVersion = 0;

   public BaseVersionConverter(IConverterProps converterProps, int supportedVersion, String releaseVersion) {
      this.converterProps = converterProps;
      this.supportedVersion = supportedVersion;
      this.releaseVersion = releaseVersion;
   }

   protected boolean isOracle()
   {
      return DatabaseManager.isOracle();
   }

   protected boolean isHyperSql()
   {
      return DatabaseManager.isHyperSql();
   }

   protected boolean isMySql()
   {
      return DatabaseManager.isMySql();
   }


   protected boolean isSqlServer()
   {
      return DatabaseManager.isSqlServer();
   }

   /**
    * The default does nothing, so a subclass that only raises the version need not override it.
    */
   protected void doConvert(Engine engine) throws Exception {}

   public int convert(Engine engine, int dataVersion) throws CollaboratorDatabaseException
   {
      // For example, with supportedVersion 7, an input of 6 or 8 returns unchanged, while 7 runs
      // the step and returns 8.
      if (dataVersion != supportedVersion) {
         return dataVersion;
      }

      int nextVersion = supportedVersion + 1;
      log.info(String.format(LOG_MESSAGE_START_UPGRADE, supportedVersion, nextVersion, releaseVersion));

      try {
         doConvert(engine);
         // The new version is set only after doConvert succeeds, and saveAll then persists it. A
         // failure in either call is logged and rethrown, so no advanced version is returned.
         SystemGlobals.setDataVersion(engine, nextVersion);
         engine.saveAll();
      } catch (Exception e) {
         log.fatal(e);
         throw new CollaboratorDatabaseException(e);
      }

      log.info(String.format(LOG_MESSAGE_FINISH_UPGRADE, nextVersion));

      return nextVersion;
   }
}
