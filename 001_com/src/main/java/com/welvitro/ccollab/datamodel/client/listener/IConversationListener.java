/*
 * Callback contract for changes to an IConversation; list methods pass the added or removed
 * comments and defects as an ArrayList of a subtype, and the other methods pass the new value.
 */
package com.welvitro.ccollab.datamodel.client.listener;

import com.welvitro.ccollab.datamodel.client.IComment;
import com.welvitro.ccollab.datamodel.client.IConversation;
import com.welvitro.ccollab.datamodel.client.IDefect;
import com.welvitro.ccollab.datamodel.client.UserThreadState;

import java.util.ArrayList;

public interface IConversationListener
{
	/**
	 * Comments have only an added callback here; no removal event is declared.
	 */
	void commentsAdded(IConversation source, ArrayList<? extends IComment> value);

	void defectsAdded(IConversation source, ArrayList<? extends IDefect> value);
	void defectsDeleted(IConversation source, ArrayList<? extends IDefect> value);
	
	void whyNotAllowedToAcceptChanged(IConversation source, String value);
	void isReadChanged(IConversation source, boolean value);
	void userThreadStateChanged(IConversation source, UserThreadState value);
}
