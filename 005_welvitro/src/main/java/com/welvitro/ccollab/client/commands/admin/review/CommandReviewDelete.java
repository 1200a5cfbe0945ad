/*
 * Deletes an existing review, which the base class resolves and hands to execute. Deletion is
 * allowed only while the review is in the planning phase and only if the current user may cancel
 * it; otherwise the reason is raised as invalid input.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.Review;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewDelete extends AbstractExistingReviewCommand {

	public final static ICommandDescriptor DESCRIPTOR =
		new SimpleCommandDescriptor(CommandReviewDelete.class,
									"delete",
									"Delete an existing Review",
									"Reviews can only be deleted in the planning phase.");

	@Override
	protected void execute( Review review, IProgressMonitor monitor ) throws CollabClientException {
		// The phase check comes first, so a review past planning is refused with its phase name
		// before any permission check.
		if ( review.getPhase() != Phase.PLANNING ) {
			throw new CollabClientInvalidInputException(
					"Reviews can only be deleted if they're still in the planning phase."
					+ "  (" + review.getDisplayText(true) + " is in the "
					+ review.getPhase().getName() + " phase)");
		}

		if ( ! review.isAllowedToCancelReview(getCurrentUser()) ) {
			// The review itself supplies the explanation of why the current user may not cancel
			// it.
			throw new CollabClientInvalidInputException(review.whyIsNotAllowedToCancelReview(getCurrentUser()));
		}

		review.delete();
		monitor.subTask("Review deleted");
	}
}
