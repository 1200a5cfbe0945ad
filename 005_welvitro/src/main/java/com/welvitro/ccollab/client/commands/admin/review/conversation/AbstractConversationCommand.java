/*
 * Shared base for the conversation commands. getConversation passes the version and locator chosen
 * by the parent class to the review, which finds the chat thread; both subclasses shown check for
 * a null result.
 */
package com.welvitro.ccollab.client.commands.admin.review.conversation;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;

public abstract class AbstractConversationCommand extends AbstractVersionLocatableCommand
{
	protected ChatThread getConversation(Review review, Version version, ILocator locator) throws CollabClientInvalidInputException
	{
		return review.getConversation(version, locator);
	}
}
