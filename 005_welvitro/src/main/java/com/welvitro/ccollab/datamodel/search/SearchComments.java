/*
 * Searches comment text and returns the matching comments whose review the user may read, highest
 * ids first.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

class SearchComments extends AbstractSearchBase<Comment> {
	public String getTitle() {
		return "Comments matching substring";
	}

	public String getDescription( final SystemGlobals systemGlobals ) {
		return "Reviews where one of the comments in the review matches the search text";
	}

	public List<Comment> search( final Engine engine, final User user, final String searchText, final int maxResults ) {
		// Queries twice the needed count, e.g. 20 ids for maxResults 10, which leaves spare
		// candidates for the ones the access check drops.
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchCommentText( maxResults * 2, searchText ) );
		return loadEngineObjects( engine, maxResults, new IEngineObjectLoader<Comment>() {
			public Comment loadObjectById( final Engine engine, final int id ) {
				final Comment comment = (Comment) engine.loadEngineObjectById( Comment.class, id );
				// Access is judged on the comment's review; returning null makes loadEngineObjects
				// skip this id.
				if( comment.getReview().canAccessContent( user ) ) {
					return comment;
				}
				return null;
			}
		} );
	}
}
