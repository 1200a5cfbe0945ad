/*
 * Response contract that carries a list of SuggestedReview entries.
 */
package com.welvitro.jsonrpc.user;

import java.util.List;

public interface SuggestedReviewsResponse
{
	void setSuggestedReviews( List<SuggestedReview> suggestedReviews );

	List<SuggestedReview> getSuggestedReviews();
}
