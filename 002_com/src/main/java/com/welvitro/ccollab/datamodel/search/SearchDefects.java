/*
 * Finds defects by their text and by metadata in the AdminDefectFields category, merges both id
 * sets and keeps defects whose review content the user may access.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

import org.apache.commons.lang.StringUtils;

class SearchDefects extends AbstractSearchBase<Defect> {
  public String getTitle(SystemGlobals systemGlobals) {
    // Built from the configured plural label, so a label of "issues" gives "Issues matching
    // substring".
    return StringUtils.capitalize(systemGlobals.getDefectsLabelPlural()) + " matching substring";
  }

  public String getDescription(SystemGlobals systemGlobals) {
    return "Reviews where the text or custom field in a " + systemGlobals.getDefectLabelSingular() + " matches the substring.  (Custom fields not displayed here)";
  }

  public List<Defect> search(final Engine engine, final User user, String searchText, final int maxResults) {
    // The text query fetches twice maxResults ids for spare candidates, while each metadata query
    // fetches only maxResults; duplicates across them collapse in the shared set.
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchDefectText(maxResults * 2, searchText));
    accumulateIdsFromMetaDataSearch(engine, maxResults, Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.DefectData"), "AdminDefectFields", null, searchText);
    return loadEngineObjects(engine, maxResults, new IEngineObjectLoader<Defect>() {
      public Defect loadObjectById(Engine engine, int k) {
        Defect defect = engine.loadEngineObjectById(Defect.class, k);
        if (defect.getReview().canAccessContent(user)) {
          return defect;
        }
        return null;
      }
    });
  }
}
