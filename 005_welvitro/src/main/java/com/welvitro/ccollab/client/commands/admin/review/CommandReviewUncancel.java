/*
 * Uncancels an existing review through the Collaborator JSON API, then reports success on the
 * progress monitor and returns the review's id.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Uncancel a canceled Review and put it into Inspection state
 */
public class CommandReviewUncancel extends AbstractExistingReviewCommand {
	private static final String SUCCESS_MESSAGE = "Review uncanceled";
	/**
	 * The descriptor for this command
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandReviewUncancel.class, "uncancel", "Uncancel a canceled Review and move it into Inspection state");

	@Override
	protected int executeJson(Integer reviewId, IProgressMonitor monitor) throws CollabClientException {
		// A new API client is created for each execution rather than kept in a field.
		CollaboratorJsonApi jsonApi = createJsonApi();
		jsonApi.reviewApi().phaseStateApi().uncancel(reviewId);
		
		// This runs only after the uncancel call returns without throwing, so the success message
		// is never shown for a failed request.
		monitor.subTask(SUCCESS_MESSAGE);
		// Returns the input id unchanged.
		return reviewId;
	}
}
