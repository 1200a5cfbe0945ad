package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.util.List;

/**
 * Offers candidate reviews to pick from. The description labels the list shown.
 */
public interface IReviewSuggestor {

	String getSuggestionDescription();

	List<Review> getSuggestedReviews(User currentUser, String scmChangelistId);
}
