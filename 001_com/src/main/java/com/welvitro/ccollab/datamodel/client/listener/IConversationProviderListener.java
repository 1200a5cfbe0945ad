/*
 * Callback contract for an IConversationProvider, reporting the refresh interval, conversations
 * added or removed as batches, and changed permission reasons given as strings.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;

import java.util.ArrayList;

public interface IConversationProviderListener
{
	/**
	 * The interval arrives as a plain int; this signature does not fix its unit.
	 */
	void refreshIntervalChanged(IConversationProvider source, int value);
	void conversationsRemoved(IConversationProvider source, ArrayList<? extends IConversation> value);
	void conversationsAdded(IConversationProvider source, ArrayList<? extends IConversation> value);

	/// why not allowed
	void whyNotAllowedToCreateCommentChanged(IConversationProvider source, String value);
	void whyNotAllowedToCreateDefectChanged(IConversationProvider source, String value);
	void whyNotAllowedToMarkReadChanged(IConversationProvider source, String value);
	void whyNotAllowedToUploadContentChanged(IConversationProvider source, String value);
}
