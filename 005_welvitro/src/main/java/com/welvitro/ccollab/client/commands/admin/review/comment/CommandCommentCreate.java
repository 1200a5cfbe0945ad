package com.welvitro.ccollab.client.commands.admin.review.comment;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.admin.review.AbstractVersionLocatableCommand;
import com.welvitro.ccollab.datamodel.client.ILocator;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.Workflow;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command for creating a review comment.
 * <p/>
 * A comment can be applied to the reviews overall metadata, a specific review file, or a version compare line.
 */
public class CommandCommentCreate extends AbstractVersionLocatableCommand
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandCommentCreate.class,
			"create",
			"Create a Comment on a Review",
			"You can specify various options to control the location where the comment is created.\n\n" +
					getLocationDescription(true) + "\n" +
					"Example:\n" +
					"\tccollab admin review comment create 123 \"overall review comment\"\n" +
					"\tccollab admin review comment create 345 --file \"foobar.c\" --annotation \"ignore this file\"\n" +
					"\tccollab admin review comment create 567 --version 789 --line-number 36 \"I like this line\"\n");

	private String comment;

	/**
	 * Flag that can be used to indicate that the comment should be applied as a file annotation.
	 * <p/>
	 * Setting this flag will automatically overwrite any existing file annotation.
	 */
	@ValidateBean.Optional
	@ValidateBean.Description("File annotation (overwrites any existing annotation)")
	@ValidateBean.BooleanStyle(ValidateBean.BooleanStyleType.FLAG)
	public void setAnnotation(Boolean annotation)
	{
		this.annotation = annotation;
	}

	/**
	 * Ordering(2) places the comment text after the positional argument with Ordering(1).
	 */
	@Command.Argument
	@ValidateBean.Ordering(2)
	public void setComment(String comment)
	{
		this.comment = comment;
	}

	public String getComment()
	{
		return comment;
	}

	@Override
	protected void execute(
			Review review,
			Version version,
			ILocator locator,
			IProgressMonitor monitor) throws CollabClientException
	{
		// The permission check runs before anything is written. A null, empty or whitespace-only
		// reason means the user may comment; any other text aborts, and that text becomes the
		// error message.
		String whyNotAllowed = review.whyIsNotAllowedToCreateComment(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed))
			throw new CollabClientInvalidInputException(whyNotAllowed);

		Workflow.addComment(review, getCurrentUser(), version, locator, comment);
		// This line is reached only after addComment returns without throwing, so the message
		// reports a comment that was actually added.
		monitor.subTask(getProgressMessage("created", "comment", review, version, locator));
	}
}
