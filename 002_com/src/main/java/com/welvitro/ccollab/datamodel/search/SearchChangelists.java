/*
 * Finds changelists whose text matches the search string and returns those the user may access.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

class SearchChangelists extends AbstractSearchBase<Changelist> {
  public String getTitle(SystemGlobals systemGlobals) {
    return "Changelists matching substring";
  }

  public String getDescription(SystemGlobals systemGlobals) {
    return "Reviews where changelist comment, author, or version control identifier matches as a substring";
  }

  public List<Changelist> search(final Engine engine, final User user, String searchText, int maxResults) {
    // Only maxResults ids are requested, so changelists dropped by the access check below are not
    // replaced and fewer results can come back.
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchChangelistText(maxResults, searchText, true));
    return loadEngineObjects(engine, maxResults, new IEngineObjectLoader<Changelist>() {
      public Changelist loadObjectById(Engine engine, int k) {
        Changelist changelist = engine.loadEngineObjectById(Changelist.class, k);
        // Returning null makes loadEngineObjects skip this id and go on to the next lower one.
        if (DataModelUtils.canAccessChangelist(user, changelist)) {
          return changelist;
        }
        return null;
      }
    });
  }
}
