/*
 * Finishes the current user's part in a review's current phase. A user with no assignment can only
 * move a planning-phase review to inspection, and only as its creator or as an administrator.
 * Otherwise the workflow finishes the user's assignment until the chosen activity. Workflow
 * failures, whether thrown directly or found inside a data-model exception's cause chain, become
 * invalid-input errors carrying the workflow message.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.client.ActivityType;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.client.Phase;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.WorkflowException;
import com.welvitro.scm.IScmSystem;
import org.apache.commons.lang3.ObjectUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewFinish extends AbstractExistingReviewCommand {
	public final static ICommandDescriptor DESCRIPTOR =
		new SimpleCommandDescriptor(CommandReviewFinish.class,
									"finish",
									"Finish current phase of a Review") {
			@Override
			public String getLongDescription( IScmSystem scm ) {
				return "Finish the current phase of the Review for the logged in user.\n\n"
						+ "For example:\n\n"
						+ "\tIf the Review is in the 'Planning' phase and the logged in user is the "
						+ "Creator of the Review, this command will move the Review to the 'Inspection' phase.\n\n"
						+ "\tFor a Review in the 'Inspection' phase where the logged in user is a Reviewer in "
						+ "that Review, if the Review has outstanding defects this command will cause the Review"
						+ " to move in to the 'Rework' phase.  If the Review has no defects then the Review will be"
						+ " 'Completed' (unless there are other Reviewers who have not finished yet).";
			}
		};

	/**
	 * Null means unset; getUntil() then reports ActivityType.Any.
	 */
	private ActivityType until;

	@ValidateBean.Optional
	@ValidateBean.Description("Activity to finish until ('Any', 'Author', 'File', or 'Poke')")
	public void setUntil( ActivityType until ) {
		this.until = until;
	}

	public ActivityType getUntil() {
		return ObjectUtils.defaultIfNull(until, ActivityType.Any);
	}

	@Override
	protected void execute( Review review, IProgressMonitor monitor ) throws CollabClientException {
		final User user = getCurrentUser();
		Assignment assignment = review.getAssignmentForUser(user);
		if ( assignment == null ) {
			// Without an assignment, only the planning phase qualifies, and then only for the
			// creator or an administrator; any other case is refused.
			if ( Phase.PLANNING != review.getPhase() ||
					(! ObjectUtils.equals(review.getCreator(), user) && ! user.isAdministrator()) ) {
				throw new CollabClientInvalidInputException("User '" + user.getLogin()
						+ "' is not a participant in or creator of " + review.getDisplayText(true));
			}
			// Moves the review straight to the inspection phase, bypassing the assignment
			// workflow.
			Workflow.changeReviewPhase(user, review, Phase.INSPECTING);
		} else {
			try {
				Workflow.finishReview(assignment, getUntil());
			} catch ( WorkflowException e ) {
				throw new CollabClientInvalidInputException(e.getMessage());
			} catch ( DataModelException dme ) {
				// The cause chain is searched for a WorkflowException. A match at index 1 or
				// deeper supplies the message; otherwise the original exception is rethrown
				// unchanged.
				int workflowExceptionIndex = ExceptionUtils.indexOfType(dme, WorkflowException.class);
				if ( workflowExceptionIndex > 0 ) {
					Throwable[] throwables = ExceptionUtils.getThrowables(dme);
					throw new CollabClientInvalidInputException(throwables[workflowExceptionIndex].getMessage());
				} else {
					throw dme;
				}
			}
		}
		// Both messages run after the phase change, so the second one reports the review's new
		// phase.
		monitor.subTask("User '" + user.getLogin()
				+ "' finished " + review.getDisplayText(true));
		monitor.subTask(review.getDisplayText(false)
				+ " is now in the '" + review.getPhase().getName() + "' Phase");
	}
}
