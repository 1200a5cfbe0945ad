/*
 * Edits an existing review by reusing the create command's option setters and both execution
 * paths. The review comes from a positional argument instead of the fixed "new" spec. The ref is
 * resolved with 'new' disallowed before the parent code runs, and any creator option is ignored.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IReviewRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.client.commands.argrefs.ReviewSuggestorFactory;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewEdit extends CommandReviewCreate {

	public final static ICommandDescriptor DESCRIPTOR =
		new SimpleCommandDescriptor(CommandReviewEdit.class,
									"edit",
									"Edit an existing Review",
									"Note when setting custom fields you have to specify the review first.\n\n" +
									"For example:\n" +
									"\tccollab admin review edit \"last\" " +
									"--custom-field \"Overview=this is the overview\"");

	/**
	 * Set from the positional argument; getReview() returns it to the parent's execute paths.
	 */
	protected IReviewRef reviewRef;

	@ValidateBean.Description("Must be either an integer review-id, 'ask', or 'last'")
	@Command.Argument
	public void setReview( IReviewRef reviewRef ) {
		this.reviewRef = reviewRef;
	}

	@Override
	public IReviewRef getReview() {
		return reviewRef;
	}

	/**
	 * Left empty so the parent's creator stays null: no creator lookup runs and no creator is sent
	 * in a request.
	 */
	@Override
	@ValidateBean.Description("Has no effect")
	@ValidateBean.Undocumented
	@ValidateBean.Optional
	public void setCreator( IUserRef creator ) {
	}

	@Override
	protected void execute( IProgressMonitor monitor ) throws CollabClientException {
		// Resolving with the third argument false before the parent runs, so the parent then works
		// on an existing review.
		reviewRef.resolve(getClient(), null, false, ReviewSuggestorFactory.createUploadReviewSuggestor(this));
		super.execute(monitor);
	}

	/** As execute(): the review is resolved first, with 'new' not allowed. */
	@Override
	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException {
		reviewRef.resolve(getClient(), null, false, ReviewSuggestorFactory.createUploadReviewSuggestor(this));
		super.executeJson(monitor);
	}
}
