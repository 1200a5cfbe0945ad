/*
 * Wraps a list of CommentInfo entries, which are set and read as one whole list.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.CommentInfo;

import java.util.List;

public interface ReviewCommentsResponse {
	List<CommentInfo> getComments();

	void setComments(List<CommentInfo> comments);
}
