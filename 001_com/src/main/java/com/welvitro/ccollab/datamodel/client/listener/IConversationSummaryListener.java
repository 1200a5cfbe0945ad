/*
 * Callback contract for an IConversationSummary, reporting its unread flag, whether it contains a
 * user comment, and its UserThreadState.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

public interface IConversationSummaryListener
{
	void unreadStateChanged(IConversationSummary source, boolean value);
	void containsUserCommentChanged(IConversationSummary source, boolean value);
	void stateChanged(IConversationSummary source, UserThreadState value);
}
