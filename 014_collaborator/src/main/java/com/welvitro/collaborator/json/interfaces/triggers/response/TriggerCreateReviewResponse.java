/*
 * Outcome of a create-review trigger: the base success and error fields plus a review id and a
 * display message.
 */
package com.welvitro.collaborator.json.interfaces.triggers.response;

public interface TriggerCreateReviewResponse extends TriggerBaseResponse {

	Integer getReviewId();

	void setReviewId(Integer reviewId);

	String getReviewDisplayMessage();

	void setReviewDisplayMessage(String reviewDisplayMessage);
}
