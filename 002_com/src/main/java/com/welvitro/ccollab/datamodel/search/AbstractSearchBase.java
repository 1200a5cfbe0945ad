/*
 * Gathers row ids from one or more query result streams into a shared, deduplicating set, then
 * turns them into loaded objects. Subclasses must accumulate before calling loadEngineObjects,
 * which walks the ids from highest to lowest and keeps only those the loader returns non-null for.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IEngineObject;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import org.apache.commons.lang3.ArrayUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;

public abstract class AbstractSearchBase<T extends IEngineObject> implements ISearchProvider<T> {
  /**
   * Default is null; every provider shown here overrides it.
   */
  public String getDescription(SystemGlobals systemGlobals) {
    return null;
  }

  /**
   * Keeps column zero of each row, and the stream is closed even if a read throws.
   */
  protected void accumulateIds(IQueryResultStream rows) {
    try {
      Object[] row;
      while ((row = rows.read()) != null) {
        idList.add(row[0]);
      }
    } finally {
      rows.close();
    }
  }

  /**
   * Runs three queries with the same arguments, each capped at maxResults, so up to three times
   * that many ids can be added.
   */
  protected void accumulateIdsFromMetaDataSearch(Engine engine, int maxResults,
                                                 Class targetDataClass, String category, String title, String substring) {
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchMetaDataString(maxResults,
      targetDataClass, category, title, substring));
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchMetaDataBigString(maxResults,
      targetDataClass, category, title, substring));
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchMetaDataSelect(maxResults,
      targetDataClass, category, title, substring));
  }

  protected List<T> loadEngineObjects(Engine engine,
                                      int maxResults,
                                      IEngineObjectLoader<T> loader) {
    Number[] ids = (Number[]) idList.toArray(new Number[idList.size()]);
    // Sorting then reversing gives descending order: for ids {3, 10, 7} and maxResults 2 it tries
    // 10, then 7, and tries 3 only if one of those loads returned null.
    Arrays.sort(ids);
    ArrayUtils.reverse(ids);
    ArrayList<T> result = new ArrayList<T>(maxResults);
    for (int k = 0; k < ids.length && result.size() < maxResults; k++) {
      T obj = loader.loadObjectById(engine, ids[k].intValue());
      if (obj != null) {
        result.add(obj);
      }
    }
    return result;
  }

  protected interface IEngineObjectLoader<T> {
    T loadObjectById(Engine engine, int k);
  }

  private final HashSet idList = new HashSet();
}
