/*
 * Carries a review id and a reason string.
 */
package com.welvitro.collaborator.json.interfaces.review.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface RejectReviewRequest extends HasReviewId
{
	String getReason();
	void setReason(String reason);
}
