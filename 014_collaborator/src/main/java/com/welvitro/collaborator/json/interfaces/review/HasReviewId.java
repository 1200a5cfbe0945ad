/*
 * Declares an integer review id property, inherited by CommentInfo and DefectInfo.
 */
package com.welvitro.collaborator.json.interfaces.review;

public interface HasReviewId {
	public Integer getReviewId();

	public void setReviewId(Integer reviewId);
}
