/*
 * Marks the current user as waiting in a review until a chosen kind of activity, defaulting to
 * any. The user must hold an assignment in the review. Workflow failures, thrown directly or found
 * inside a data-model exception's cause chain, are reported as invalid input prefixed "Can't
 * finish: ".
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
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.WorkflowException;
import org.apache.commons.lang3.ObjectUtils;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandReviewWait extends AbstractExistingReviewCommand {
	public final static ICommandDescriptor DESCRIPTOR =
		new SimpleCommandDescriptor(CommandReviewWait.class,
									"wait",
									"Wait for a response in a Review",
									"Indicate that you are waiting until the specified action." +
									"  You will be notified when the action occurs." +
									"  Defaults to any type of activity.");

	/**
	 * Null means unset; getUntil() then substitutes ActivityType.Any.
	 */
	private ActivityType until;

	@ValidateBean.Optional
	@ValidateBean.Description("Activity to wait until ('Any', 'Author', 'File', or 'Poke')")
	public void setUntil( ActivityType until ) {
		this.until = until;
	}

	public ActivityType getUntil() {
		return ObjectUtils.defaultIfNull(until, ActivityType.Any);
	}

	@Override
	protected void execute( Review review, IProgressMonitor monitor ) throws CollabClientException {
		Assignment assignment = review.getAssignmentForUser(getCurrentUser());
		// Only participants can wait; unlike finishing, creators and administrators get no
		// exception to this rule.
		if ( assignment == null ) {
			throw new CollabClientInvalidInputException("User '" + getCurrentUser().getLogin()
					+ "' is not a participant in " + review.getDisplayText(true));
		}
		try {
			Workflow.waitForResponse(assignment, getUntil());
		} catch ( WorkflowException e ) {
			// The message uses the exception's toString(), so it includes the exception's class
			// name as well as its text.
			throw new CollabClientInvalidInputException("Can't finish: " + e);
		} catch ( DataModelException dme ) {
			// The legacy client hands a WorkflowException over wrapped in a DataModelException
			int workflowExceptionIndex = ExceptionUtils.indexOfType(dme, WorkflowException.class);
			// A negative index means no WorkflowException anywhere in the chain; any match,
			// including the top exception itself, is reported as invalid input.
			if ( workflowExceptionIndex < 0 ) {
				throw dme;
			}
			throw new CollabClientInvalidInputException("Can't finish: " + ExceptionUtils.getThrowables(dme)[workflowExceptionIndex]);
		}
		monitor.subTask("User '" + getCurrentUser().getLogin()
				+ "' is now waiting in " + review.getDisplayText(true));
	}
}
