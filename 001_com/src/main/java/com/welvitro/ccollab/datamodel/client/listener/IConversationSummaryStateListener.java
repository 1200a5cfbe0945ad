/*
 * Callback contract for a per-participant state change; unlike the summary listener's
 * stateChanged, it also passes the IReviewParticipant that the new UserThreadState belongs to.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

public interface IConversationSummaryStateListener
{
	void stateChanged(IConversationSummary source, IReviewParticipant participant, UserThreadState value);
}
