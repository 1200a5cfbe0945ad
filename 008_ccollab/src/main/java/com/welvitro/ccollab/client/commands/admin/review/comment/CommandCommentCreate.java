/*
 * Adds a comment to a review at the version and line handed to execute by the base command. It
 * first asks the review whether the current user may comment, and only then writes the comment and
 * reports it through the progress monitor.
 */
package com.welvitro.ccollab.client.commands.admin.review.comment;

import com.welvitro.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLineCommand;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Create a comment on a review
 */
public class CommandCommentCreate extends AbstractVersionLineCommand
{

	/**
	 * Descriptor that exposes this class as the "create" command, with its help text.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandCommentCreate.class, "create", "Create a Comment on a Review");

	private String comment;

	/**
	 * @param comment The comment string
	 */
	@Command.Argument
	@ValidateBean.Ordering(2)
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	/**
	 * @return The comment string
	 */
	public String getComment()
	{
		return comment;
	}

    @Override
	protected void execute(Review review, Version version, Integer lineNumber, IProgressMonitor monitor) throws CollabClientException
	{
		// A null or blank reason means the user may comment; any other text aborts the command as
		// invalid input before anything is written.
		String whyNotAllowed = review.whyIsNotAllowedToCreateComment(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

        Workflow.addComment(review, getCurrentUser(), version, lineNumber, comment);
        // This is reported only after addComment returns, so a failure there leaves no success
        // message.
        monitor.subTask(getCreatedProgressMessage("comment", review, version, lineNumber));
    }
}
