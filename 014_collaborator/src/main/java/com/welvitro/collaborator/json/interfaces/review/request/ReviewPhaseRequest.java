/*
 * Pairs a review id with a ReviewActivityType, read back through getUntil.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface ReviewPhaseRequest extends HasReviewId
{
	void setUntil(ReviewActivityType untilReviewActivityType);

	ReviewActivityType getUntil();
}
