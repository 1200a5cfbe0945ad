/*
 * Marks a conversation as accepted for the current user. The review, version and locator arrive
 * already resolved by the parent class. execute checks permission first at the review level and
 * then on the located conversation, and only after both pass does it record the acceptance through
 * Workflow and report progress. A non-blank reason from either check aborts the command with that
 * text.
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
 * Command to mark a conversation as accepted.
 * <p/>
 * A conversation can be specified either on a review as a whole, on a single file, or on a specific version/line/range/cell
 * (as specified by a {@link ILocator}).
 */
public class CommandConversationAccept extends AbstractConversationCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandConversationAccept.class,
			"accept",
			"Mark a conversation on a Review as 'accepted'",
			"You can specify various options to identify the conversation that should be marked accepted.\n\n" +
					getLocationDescription(false) + "\n" +
					"Example:\n" +
					"\tccollab admin review conversation accept 123\n" +
					"\tccollab admin review conversation accept 567 --version 789 --line-number 36\n" +
					"\tccollab admin review conversation accept 567 --file \"bizbaz.java\""
	);

	@Override
	protected void execute(
			Review review,
			Version version,
			ILocator locator,
			IProgressMonitor monitor) throws CollabClientException
	{
		String whyNotAllowed = review.whyIsNotAllowedToAccept(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

		ChatThread conversation = getConversation(review, version, locator);
		// When no conversation exists at the location, the reason is set to null and the
		// per-thread check is skipped. Acceptance then goes ahead on the review-level permission
		// alone.
		whyNotAllowed = conversation != null ? conversation.getWhyNotAllowedToAccept(getCurrentUser()) : null;
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

		Workflow.addCommentAccept(review, getCurrentUser(), version, locator);
		monitor.subTask(getProgressMessage("marked accepted", "conversation", review, version, locator));
	}
}
