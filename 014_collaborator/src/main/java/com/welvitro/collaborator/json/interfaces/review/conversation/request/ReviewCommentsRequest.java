/*
 * Carries a review id plus user and type values. Both are plain strings, with no enforced set of
 * allowed values.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.HasReviewId;

public interface ReviewCommentsRequest extends HasReviewId {
	String getUser();

	void setUser(String user);

	String getType();

	void setType(String type);
}
