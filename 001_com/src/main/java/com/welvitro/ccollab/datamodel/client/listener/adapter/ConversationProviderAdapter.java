/*
 * Gives conversation-provider listeners empty default callbacks, so a subclass overrides only the
 * events it needs, and adds static helpers. init replays the provider's current state into a
 * listener as change events. It sends the refresh interval first, then one conversationsAdded
 * batch with the overall conversation at the front and the provider's other conversations after
 * it, then the four "why not allowed" strings. allHelper wraps the provider in a
 * ConversationProviderAllHelper.
 */
package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.google.common.collect.Lists;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IConversationProvider;
import com.welvitro.ccollab.datamodel.client.listener.IConversationProviderListener;
import com.welvitro.ccollab.datamodel.client.listener.all.ConversationProviderAllHelper;

import java.util.ArrayList;

/**
 * See {@link IConversationProviderListener} for documentation on each method
 */
public class ConversationProviderAdapter implements IConversationProviderListener {

	/**
	 * Each callback below does nothing, so a listener built on this adapter ignores any event it
	 * does not override.
	 */
	@Override
	public void refreshIntervalChanged(IConversationProvider conversationProvider, int refreshInterval) {
	}

	@Override
	public void conversationsAdded(IConversationProvider conversationProvider, ArrayList<? extends IConversation> newConversations) {
	}

	@Override
	public void conversationsRemoved(IConversationProvider conversationProvider,ArrayList<? extends IConversation> oldConversations) {
	}

	@Override
	public void whyNotAllowedToCreateCommentChanged(IConversationProvider conversationProvider,String whyNotAllowedToCreateComment) {
	}

	@Override
	public void whyNotAllowedToCreateDefectChanged(IConversationProvider conversationProvider,String whyNotAllowedToCreateDefect) {
	}

	@Override
	public void whyNotAllowedToMarkReadChanged(IConversationProvider conversationProvider,String whyNotAllowedToMarkRead) {
	}

	@Override
	public void whyNotAllowedToUploadContentChanged(IConversationProvider conversationProvider,String whyNotAllowedToUploadContent) {
	}

	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param convoProvider the object being listened to
	 * @param listener the listener to populate
	 */
	public static void init(IConversationProvider convoProvider,IConversationProviderListener listener)
	{
		listener.refreshIntervalChanged(convoProvider, convoProvider.getRefreshInterval());
		// The capacity is the conversation count plus one for the overall conversation, so a
		// provider with 4 conversations gets a list of size 5 that never has to grow.
		ArrayList<IConversation> convos = Lists.newArrayListWithCapacity(convoProvider.getConversations().size() + 1);
		// The overall conversation goes in first, so it is always at index 0 and the batch is
		// never empty, even when the provider has no other conversations.
		convos.add(convoProvider.getOverallConversation());
		convos.addAll(convoProvider.getConversations());
		// Every conversation arrives in a single conversationsAdded call rather than one call per
		// conversation.
		listener.conversationsAdded(convoProvider,convos);
		listener.whyNotAllowedToCreateCommentChanged(convoProvider,convoProvider.getWhyNotAllowedToCreateComment());
		listener.whyNotAllowedToCreateDefectChanged(convoProvider,convoProvider.getWhyNotAllowedToCreateDefect());
		listener.whyNotAllowedToMarkReadChanged(convoProvider,convoProvider.getWhyNotAllowedToMarkRead());
		listener.whyNotAllowedToUploadContentChanged(convoProvider,convoProvider.getWhyNotAllowedToUploadContent());
	}

	/**
	 * A new helper is built on each call, so callers get a separate instance every time.
	 */
	public static ConversationProviderAllHelper allHelper(IConversationProvider convoProvider)
	{
		return new ConversationProviderAllHelper(convoProvider);
	}
}
