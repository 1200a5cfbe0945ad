package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

/**
 * Suggests to the user reviews which the user is allowed to upload to
 */
public class UploadableReviewSuggestor implements IReviewSuggestor {
	@Override
	public String getSuggestionDescription() {
		return "Reviews you can upload to";
	}

	@Override
	public List<Review> getSuggestedReviews(User currentUser, String scmChangelistId) {
		// The list comes straight from the user; resolve expects it non-null and shows every
		// entry.
		return currentUser.getReviewsCanUploadChangelists(scmChangelistId);
	}
}
