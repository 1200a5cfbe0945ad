/*
 * Summarizes one conversation thread in a review file: its on-disk and origin locators, its first
 * entry id, its unread and user-comment flags, and its state. State can be read with no argument
 * or for one participant, given as an object or an id. Separate listeners follow summary changes
 * and per-participant state.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;

public interface IConversationSummary {
    //objects
    IReviewSummaryFile getFile();

    ILocator getLocator();  //on disk version

    Integer getOriginVersionId();

    ILocator getOriginLocator();

    //values
    int getFirstEntryId();

    boolean isUnread();

    boolean containsUserComment();

    UserThreadState getState();

    UserThreadState getState(IReviewParticipant part);

    UserThreadState getState(int participantId);

    //observers
    void addConversationSummaryListener(IConversationSummaryListener l);
    void removeConversationSummaryListener(IConversationSummaryListener l);

    void addConversationSummaryStateListener(IReviewParticipant knownParticipant, IConversationSummaryStateListener l);
    void removeConversationSummaryStateListener(IReviewParticipant knownParticipant, IConversationSummaryStateListener l);
}
