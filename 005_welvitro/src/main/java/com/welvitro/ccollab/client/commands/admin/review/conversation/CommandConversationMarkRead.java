/*
 * Marks a conversation as read for the current user. After a review-level permission check, it
 * looks up the conversation at the given version and locator. A missing or fully read thread only
 * triggers a warning. In every case that passes the permission check, the read mark is recorded
 * through Workflow and progress is reported.
 */
package com.welvitro.ccollab.client.commands.admin.review.conversation;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.displaymodel.ChatThread;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command to mark a conversation as read
 * <p/>
 * A conversation can be specified either on a review as a whole, on a single file, or on a specific version/line/range/cell
 * (as specified by a {@link ILocator}).
 */
public class CommandConversationMarkRead extends AbstractConversationCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandConversationMarkRead.class,
			"mark-read",
			"Mark a conversation on a Review as 'read'",
			"You can specify various options to identify the conversation that should be marked read.\n\n" +
					getLocationDescription(false) + "\n" +
					"Example:\n" +
					"\tccollab admin review conversation mark-read 123\n" +
					"\tccollab admin review conversation mark-read 567 --version 789 --line-number 36\n" +
					"\tccollab admin review conversation mark-read 567 --file \"bizbaz.java\""
	);

	@Override
	protected void execute(
			Review review,
			Version version,
			ILocator locator,
			IProgressMonitor monitor) throws CollabClientException
	{
		String whyNotAllowed = review.whyIsNotAllowedToMarkRead(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

		ChatThread chatThread = getConversation(review, version, locator);
		// A getFirstUnreadComment result of -1 counts as no unread comments. That case, like a
		// missing thread, yields a warning rather than an error, so the command still runs on
		// conversations that are already read.
		if (chatThread == null || chatThread.getFirstUnreadComment(getCurrentUser()) == -1)
			monitor.subTask("Warning: specified conversation has no unread comments!");
		Workflow.markConversationRead(review, getCurrentUser(), version, locator);
		monitor.subTask(getProgressMessage("marked read", "conversation", review, version, locator));
	}
}
