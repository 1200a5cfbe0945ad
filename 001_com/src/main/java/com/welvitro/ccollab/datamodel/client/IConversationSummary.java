/*
 * Summarizes a conversation thread within a review summary file. It records where the thread sits
 * now and where it started, its first entry id, and its unread and content flags. Thread state is
 * available for the current user, or for a participant given as an object or an id.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;

public interface IConversationSummary {
  IReviewSummaryFile getFile();

  ILocator getLocator();

  Integer getOriginVersionId();

  ILocator getOriginLocator();

  int getFirstEntryId();

  boolean isUnread();

  boolean containsUserComment();

  boolean conversionCommentsOnly();

  UserThreadState getState();

  UserThreadState getState(IReviewParticipant reviewParticipant);

  UserThreadState getState(int participantId);

  void addConversationSummaryListener(IConversationSummaryListener listener);

  void removeConversationSummaryListener(IConversationSummaryListener listener);

  /**
   * State listeners are tied to a participant, so removal takes the same participant that was
   * passed when adding.
   */
  void addConversationSummaryStateListener(IReviewParticipant reviewParticipant, IConversationSummaryStateListener listener);

  void removeConversationSummaryStateListener(IReviewParticipant reviewParticipant, IConversationSummaryStateListener listener);
}
