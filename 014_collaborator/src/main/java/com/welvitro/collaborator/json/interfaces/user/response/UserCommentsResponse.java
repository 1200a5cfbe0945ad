/*
 * Splits a user's CommentInfo entries into two separate lists, received and created, as
 * UserService.getComments returns them; each list has its own getter and setter.
 */
package com.welvitro.collaborator.json.interfaces.user.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.CommentInfo;

import java.util.List;

public interface UserCommentsResponse
{
  List<CommentInfo> getReceivedComments();

  void setReceivedComments( List<CommentInfo> receivedComments );

  List<CommentInfo> getCreatedComments();

  void setCreatedComments( List<CommentInfo> createdComments );
}
