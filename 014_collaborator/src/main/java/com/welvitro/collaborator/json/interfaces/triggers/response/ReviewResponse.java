/*
 * Minimal review result made of an Integer review id and a nullable Boolean completion flag.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public interface ReviewResponse {

	Integer getReviewId();

	void setReviewId(Integer reviewId);

	Boolean isCompleted();

	void setCompleted(Boolean completed);

}
