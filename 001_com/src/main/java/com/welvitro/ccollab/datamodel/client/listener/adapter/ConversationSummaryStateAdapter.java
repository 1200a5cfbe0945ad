package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IConversationSummary;
import com.welvitro.ccollab.datamodel.client.IReviewParticipant;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationSummaryStateListener;

/**
 * See {@link IConversationSummaryStateListener} for documentation on each method.
 */
public class ConversationSummaryStateAdapter implements IConversationSummaryStateListener {

	/**
	 * Left empty so a subclass overrides only this callback when it needs it.
	 */
	@Override
	public void stateChanged(IConversationSummary conversation, IReviewParticipant participant, UserThreadState state) {}

	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param conversationSummary the object being listened to
	 * @param participant the participant in the review to get the info for
	 * @param listener the listener to populate
	 */
	public static void init(IConversationSummary conversationSummary, IReviewParticipant participant, IConversationSummaryStateListener listener)
	{
		// State is per participant. Only the given participant's state is fired, so a listener
		// tracking several participants needs one init call per participant.
		listener.stateChanged(conversationSummary, participant, conversationSummary.getState(participant));
	}
}
