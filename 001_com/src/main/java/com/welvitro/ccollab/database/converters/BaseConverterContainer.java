/*
 * Runs an ordered chain of database converters, handing each the data version returned by the one
 * before, and returns the version left after the last. Subclasses supply the chain through
 * createConverters, which is called afresh on every convert.
 */
package com.welvitro.ccollab.database.converters;

import com.welvitro.ccollab.database.CollaboratorDatabaseException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.database.DatabaseConnection;

import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public abstract class BaseConverterContainer implements IDatabaseConverter
{
   protected final Log log = LogFactory.getLog(getClass());

   protected DatabaseConnection connection;

   public BaseConverterContainer(DatabaseConnection connection)
   {
      this.connection = connection;
   }

   protected abstract List<IDatabaseConverter> createConverters();

   public int convert(Engine engine, int dataVersion) throws CollaboratorDatabaseException
   {
      List<IDatabaseConverter> converters = createConverters();

      int finalVersion = dataVersion;
      for (IDatabaseConverter converter : converters) {
         try {
            // Feeding finalVersion back in lets several steps fire in one pass: if one raises 5 to
            // 6, the next sees 6.
            finalVersion = converter.convert(engine, finalVersion);
         } catch (Exception e) {
            log.fatal(e);
            // The first failure stops the chain, so later converters do not run.
            throw new CollaboratorDatabaseException(e);
         }
      }

      return finalVersion;
   }
}
