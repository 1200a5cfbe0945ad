/*
 * Contract for request payloads that carry a comment text string.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

public interface BaseCommentRequest {
	String getComment();

	void setComment(String comment);
}
