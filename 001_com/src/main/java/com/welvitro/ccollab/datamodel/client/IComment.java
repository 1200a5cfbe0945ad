/*
 * Represents one comment in a conversation provider's thread. It carries the author, text, type,
 * read, outdated and publish state, creation date, and edit or redaction permissions, plus
 * listener registration.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.ICommentListener;

import java.util.Date;

public interface IComment {
  IConversationProvider getConversationProvider();

  int getId();

  IContributor getCreator();

  boolean isRead();

  String getText();

  CommentType getType();

  void addCommentListener(ICommentListener listener);

  void removeCommentListener(ICommentListener listener);

  /**
   * @return the date and time for when the comment was created
   */
  Date getCreationDate();

  String getWhyNotAllowedToRedact();

  /**
   * Editability is a boxed Boolean, so callers must allow for null.
   */
  Boolean isEditable();

  PublishState getPublishState();

  boolean isOutdated();
}
