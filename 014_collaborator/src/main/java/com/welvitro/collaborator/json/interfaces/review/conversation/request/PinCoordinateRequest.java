/*
 * Identifies a pin by review, version, pin number and page, each a nullable Integer. These members
 * are declared here directly rather than inherited from the location interfaces.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public interface PinCoordinateRequest {
	Integer getReviewId();

	void setReviewId(Integer reviewId);

	Integer getVersionId();

	void setVersionId(Integer versionId);

	Integer getPinNumber();

	void setPinNumber(Integer pinNumber);

	Integer getPage();

	void setPage(Integer page);
}
