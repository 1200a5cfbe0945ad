package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryListener;

/**
 * See {@link IConversationSummaryListener} for documentation on each method
 */
public class ConversationSummaryAdapter implements IConversationSummaryListener {

	/**
	 * Every callback here is empty; a subclass overrides only the events it handles.
	 */
	@Override
	public void unreadStateChanged(IConversationSummary conversation, boolean isUnread) {}

	@Override
	public void containsUserCommentChanged(IConversationSummary conversation, boolean containsUserComment) {}

	@Override
	public void stateChanged(IConversationSummary conversation, UserThreadState state) {}


	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param conversation the object being listened to
	 * @param listener the listener to populate
	 */
	public static void init(IConversationSummary conversation, IConversationSummaryListener listener)
	{
		// All three properties are fired with their current values, including unread when it is
		// false, so the listener starts in sync.
		listener.unreadStateChanged(conversation, conversation.isUnread());
		listener.containsUserCommentChanged(conversation, conversation.containsUserComment());
		listener.stateChanged(conversation, conversation.getState());
	}

}
