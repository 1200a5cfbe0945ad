/*
 * Summarises one conversation: its current Locator, its origin version and locator, and the first
 * entry id. It also holds read and own-comment flags, a state string and the per-participant
 * states.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;
import com.welvitro.collaborator.json.interfaces.review.response.ParticipantState;

import java.util.List;

public interface ConversationSummary {
	Locator getLocator();

	void setLocator(Locator locator);

	/**
	 * Origin version and locator are kept apart from the current locator, so both the original
	 * placement and the current one can be reported.
	 */
	Integer getOriginVersionId();

	void setOriginVersionId(Integer originVersionId);

	Locator getOriginLocator();

	void setOriginLocator(Locator originLocator);

	Integer getFirstEntryId();

	void setFirstEntryId(Integer firstEntryId);

	Boolean isUnread();

	void setUnread(Boolean isUnread);

	Boolean getContainsUserComment();

	void setContainsUserComment(Boolean containsUserComment);

	String getState();

	void setState(String state);

	List<ParticipantState> getParticipantStates();

	void setParticipantStates(List<ParticipantState> participantStates);
}
