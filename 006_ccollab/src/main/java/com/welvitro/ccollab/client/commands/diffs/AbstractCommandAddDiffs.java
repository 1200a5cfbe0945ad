package com.welvitro.ccollab.client.commands.diffs;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.admin.review.AbstractCreateReviewCommand;

/**
 * Base of the add&lt;scm&gt;diffs commands: a review, the arguments handed to the SCM's diff command,
 * and an optional upload comment. A null upload comment lets the subclass build one from the diff
 * arguments.
 */
public abstract class AbstractCommandAddDiffs extends AbstractCreateReviewCommand
{
	private String uploadComment;

	/**
	 * Subclasses declare this as the consuming argument, with their own token and description.
	 */
	public abstract void setUserDiffArgs(String[] args);

	@ValidateBean.Optional
	@ValidateBean.Description("Comment used to upload files")
	public void setUploadComment(String uploadComment)
	{
		this.uploadComment = uploadComment;
	}

	public String getUploadComment()
	{
		return uploadComment;
	}
}
