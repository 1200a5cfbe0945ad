/*
 * Marks an existing review comment as redacted from the command line. The single argument is a
 * comment reference, which execute resolves through the engine. The current user's permission is
 * then checked on the loaded comment, and only a blank reason lets comment.redact run. Progress
 * messages report both the load and the redaction.
 */
package com.welvitro.ccollab.client.commands.admin.review.comment;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.ICommentRef;
import com.welvitro.ccollab.datamodel.Comment;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Command for redacting a comment
 */
public class CommandCommentRedact extends Command
{
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
			CommandCommentRedact.class,
			"redact",
			"Redact a Comment on a Review",
			"Mark a Comment 'Redacted'.  Note the ID of a Comment can be obtained from 'ccollab admin review-xml'.");

	private ICommentRef commentRef;

	/**
	 * Reference to the comment that should be redacted.
	 */
	@Command.Argument
	@ValidateBean.Label("Comment ID")
	@ValidateBean.Token("comment-id")
	@ValidateBean.Description("Comment ID to redact")
	public void setComment(ICommentRef comment)
	{
		this.commentRef = comment;
	}

	public ICommentRef getComment()
	{
		return commentRef;
	}

	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException
	{
		Comment comment = commentRef.getComment(getEngine());
		monitor.subTask("Loaded Comment ID " + comment.getId());

		// A non-blank reason means the user may not redact this comment. It becomes the error
		// text, and redact is never reached, so the comment is left as it was.
		String whyNot = comment.whyIsNotAllowedToRedact(getCurrentUser());
		if (StringUtils.isNotBlank(whyNot))
			throw new CollabClientInvalidInputException(whyNot);

		comment.redact(getCurrentUser());

		monitor.subTask("Redacted Comment ID " + comment.getId());
	}
}
