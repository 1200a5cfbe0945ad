/*
 * Splits a user's comments into two CommentInfo lists, received and created, each with its own
 * getter and setter.
 */
package com.welvitro.jsonrpc.user;

import com.welvitro.jsonrpc.review.CommentInfo;

import java.util.List;

public interface UserCommentsResponse
{
	List<CommentInfo> getReceivedComments();

	void setReceivedComments( List<CommentInfo> comments );

	List<CommentInfo> getCreatedComments();

	void setCreatedComments( List<CommentInfo> comments );

}
