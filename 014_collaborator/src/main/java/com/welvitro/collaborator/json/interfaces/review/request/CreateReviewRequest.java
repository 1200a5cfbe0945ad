/*
 * Adds a creator string to the shared BaseReview fields.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

public interface CreateReviewRequest extends BaseReview
{
	String getCreator();
	void setCreator(String creator);
}
