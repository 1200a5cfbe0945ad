/*
 * Declares an integer comment id property, inherited by CommentInfo.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public interface HasCommentId {
	public Integer getCommentId();
	
	public void setCommentId(Integer commentId);
}
