/*
 * Finds comments whose text matches the search string, keeping those whose review content the user
 * may access.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

class SearchComments extends AbstractSearchBase<Comment> {
  public String getTitle(SystemGlobals systemGlobals) {
    return "Comments matching substring";
  }

  public String getDescription(SystemGlobals systemGlobals) {
    return "Reviews where one of the comments in the review matches the search text";
  }

  public List<Comment> search(final Engine engine, final User user, String searchText, int maxResults) {
    // Twice maxResults ids are fetched, so up to half can fail the access check and the result can
    // still be filled; for maxResults 10, 20 ids are tried.
    accumulateIds(engine.getImplData().getStoredProcedures().querySearchCommentText(maxResults * 2, searchText));
    return loadEngineObjects(engine, maxResults, new IEngineObjectLoader<Comment>() {
      public Comment loadObjectById(Engine engine, int k) {
        Comment comment = engine.loadEngineObjectById(Comment.class, k);
        // Access is judged on the comment's review, not on the comment itself.
        if (comment.getReview().canAccessContent(user)) {
          return comment;
        }
        return null;
      }
    });
  }
}
