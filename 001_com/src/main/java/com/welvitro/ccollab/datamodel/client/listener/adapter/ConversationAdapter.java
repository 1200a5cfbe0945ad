package com.welvitro.ccollab.datamodel.client.listener.adapter;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.OverallLocator;
import com.welvitro.ccollab.datamodel.client.UserThreadState;
import com.welvitro.ccollab.datamodel.client.listener.IConversationListener;
import com.welvitro.ccollab.datamodel.client.listener.all.SingleConversationAllHelper;

import java.util.ArrayList;

/**
 * See {@link IConversationListener} for documentation on each method
 */
public class ConversationAdapter implements IConversationListener {
	/**
	 * Every callback here is empty; a subclass overrides only the events it handles.
	 */
	@Override
	public void commentsAdded(IConversation conversation,ArrayList<? extends IComment> addedComments) {
	}

	@Override
	public void defectsAdded(IConversation conversation,ArrayList<? extends IDefect> addedDefects) {
	}

	@Override
	public void defectsDeleted(IConversation conversation,ArrayList<? extends IDefect> removedDefects) {
	}

	@Override
	public void whyNotAllowedToAcceptChanged(IConversation conversation,String whyNotAllowedToAccept) {
	}

	@Override
	public void isReadChanged(IConversation conversation,boolean isRead) {
	}

	@Override
	public void userThreadStateChanged(IConversation conversation,UserThreadState userThreadState) {
	}

	/**
	 * Initializes a property change listener by firing each property.  This gives the listener the initial starting
	 * state of the object.
	 *
	 * @param conversation the object being listened to
	 * @param listener the listener to populate
	 */

	public static void init(IConversation conversation,IConversationListener listener)
	{
		ArrayList<? extends IComment> comments = conversation.getComments();
		// Skipped for an empty list, so init never hands a listener an empty added batch.
		if(!comments.isEmpty())
		{
			listener.commentsAdded(conversation, comments);
		}

		ArrayList<? extends IDefect> defects = conversation.getDefects();
		// Same rule for defects: no call when there are none.
		if(!defects.isEmpty())
		{
			listener.defectsAdded(conversation, defects);
		}

		// The scalar properties are always fired, after the comment and defect batches.
		listener.whyNotAllowedToAcceptChanged(conversation,conversation.getWhyNotAllowedToAccept());
		listener.isReadChanged(conversation,conversation.isRead());
		listener.userThreadStateChanged(conversation,conversation.getUserThreadState());
	}
	
	/**
	 * Reports every current defect as deleted and fires nothing when there are none. Comments are
	 * not reported here.
	 */
	public static void deInit(IConversation conversation, IConversationListener listener) {
		ArrayList<? extends IDefect> defects = conversation.getDefects();
		if(!defects.isEmpty()) {
			listener.defectsDeleted(conversation, defects);
		}
	}

	/**
	 * Builds a new helper on every call; nothing is cached.
	 */
	public static SingleConversationAllHelper allHelper(IConversation conversation)
	{
		return new SingleConversationAllHelper(conversation);
	}

	/**
	 * @return a debug ID for the conversation: "overall" for the overall conversation, otherwise the ID of its
	 * first comment, or "0" if it has none
	 */
	public static String getDebugId(IConversation convo)
	{
		String debugId;
		
		// The overall conversation is recognised by its origin locator equalling
		// OverallLocator.INSTANCE, and is labelled "overall" instead of by a comment ID.
		if (OverallLocator.INSTANCE.equals(convo.getOriginLocator())) {
			debugId = "overall";
		} else {
			ArrayList<? extends IComment> comments = convo.getComments();
			if (!comments.isEmpty()) {
				// A conversation whose first comment has ID 42 gets "42". Every other conversation
				// with no comments gets "0", so those IDs are shared.
				debugId = Integer.toString(comments.get(0).getId());
			} else {
				debugId = "0";
			}
		}
		
		return debugId;
	}
}
