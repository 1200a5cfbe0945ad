/*
 * Finds reviews by review text and by metadata in the AdminReviewFields category, returning those
 * whose content the user may access.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

class SearchReviewText extends AbstractSearchBase<Review> {
  public String getTitle(final SystemGlobals systemGlobals) {
    return "Reviews matching substring";
  }

  public String getDescription(final SystemGlobals systemGlobals) {
    return "Reviews where the substring matches review title, review creator, or any review custom fields.  (Custom fields not displayed here)";
  }

  public List<Review> search(final Engine engine, final User user, final String searchText, final int maxResults) {
    // Twice maxResults ids come from the text query, plus up to three times maxResults from the
    // metadata queries; overlapping ids count once.
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchReviewText(maxResults * 2, searchText));
    accumulateIdsFromMetaDataSearch(engine, maxResults, Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.ReviewData"), "AdminReviewFields", null, searchText);
    return loadEngineObjects(engine, maxResults, new IEngineObjectLoader<Review>() {
      public Review loadObjectById(Engine engine, int k) {
        Review review = engine.loadEngineObjectById(Review.class, k);
        // A review that fails canAccessContent yields null and is skipped, so the next lower id is
        // tried.
        if (review.canAccessContent(user)) {
          return review;
        }
        return null;
      }
    });
  }
}
