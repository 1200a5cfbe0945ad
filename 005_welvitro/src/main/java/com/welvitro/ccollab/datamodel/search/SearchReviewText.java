/*
 * Merges a review text search with a search of review custom fields held as metadata under the
 * AdminReviewFields category, then keeps the reviews the user may read, highest ids first.
 */
package com.welvitro.ccollab.datamodel.search;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

class SearchReviewText extends AbstractSearchBase<Review> {
	public String getTitle() {
		return "Reviews matching substring";
	}

	public String getDescription( final SystemGlobals systemGlobals ) {
		return "Reviews where the substring matches review title, review creator, or any review custom fields.  (Custom fields not displayed here)";
	}

	public List<Review> search(final Engine engine, final User user, final String searchText, final int maxResults) {
		// The text query returns up to twice maxResults ids, and the metadata search adds up to
		// maxResults ids per metadata type; duplicates collapse in the shared set.
		accumulateIds( engine.getImplData().getStoredProcedures().querySearchReviewText( maxResults * 2, searchText ) );
		accumulateIdsFromMetaDataSearch( engine, maxResults, Engine.getDataObjectClass("com.welvitro.ccollab.datamodel.ReviewData"), "AdminReviewFields", null, searchText ); 
		return loadEngineObjects( engine, maxResults, new IEngineObjectLoader<Review>() {
			public Review loadObjectById(final Engine engine, final int id ) {
				final Review review = (Review) engine.loadEngineObjectById( Review.class, id );
				// Rejected reviews return null and are skipped.
				if( review.canAccessContent( user ) ) {
					return review;
				}
				return null;
			}} );
	}
}
