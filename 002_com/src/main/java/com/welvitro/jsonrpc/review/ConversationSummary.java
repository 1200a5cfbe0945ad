package com.welvitro.jsonrpc.review;

import java.util.List;

/**
 * Compact view of a conversation: current and origin Locator, origin version id, first entry id,
 * unread and contains-user-comment flags, a state string and per-participant states. Unlike
 * Conversation it holds no comment or defect lists. Each ParticipantState pairs a review
 * participant id with a state string.
 */
public interface ConversationSummary {
    public Locator getLocator();
    public void setLocator(Locator locator);

    public Integer getOriginVersionId();
    public void setOriginVersionId(Integer originVersionId);

    public Locator getOriginLocator();
    public void setOriginLocator(Locator originLocator);

    public Integer getFirstEntryId();
    public void setFirstEntryId(Integer firstEntryId);

    public Boolean isUnread();
    public void setUnread(Boolean unread);

    public Boolean getContainsUserComment();
    public void setContainsUserComment(Boolean containsUserComment);

    public String getState();
    public void setState(String state);

    public List<ParticipantState> getParticipantStates();
    public void setParticipantStates(List<ParticipantState> participantStates);
}
