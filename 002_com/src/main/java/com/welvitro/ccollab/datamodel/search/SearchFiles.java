/*
 * Finds file versions whose text matches the search string, keeping those whose changelist the
 * user may access.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;

import java.util.List;

class SearchFiles extends AbstractSearchBase<Version> {
  public String getTitle(SystemGlobals systemGlobals) {
    return "Files matching substring";
  }

  public String getDescription(SystemGlobals systemGlobals) {
    return "Reviews where at least one file matches the string as a substring";
  }

  public List<Version> search(final Engine engine, final User user, String searchText, int maxResults) {
    // The query asks for three times maxResults ids, so with maxResults 10 it fetches 30, leaving
    // room for versions the access check drops.
    final int MULTIPLIER = 3;
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchVersionText(maxResults * MULTIPLIER, searchText, true));
    return loadEngineObjects(engine, maxResults, new IEngineObjectLoader<Version>() {
      public Version loadObjectById(Engine engine, int k) {
        Version version = engine.loadEngineObjectById(Version.class, k);
        // Access follows the version's changelist, the same check SearchChangelists uses.
        if (DataModelUtils.canAccessChangelist(user, version.getChangelist())) {
          return version;
        }
        return null;
      }
    });
  }
}
