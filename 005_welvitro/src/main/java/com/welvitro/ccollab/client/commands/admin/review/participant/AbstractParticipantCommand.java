/*
 * Base for commands that change one participant of an existing review. The final execute checks
 * that the current user may modify participants and loads the review's assignment list. It then
 * resolves the participant reference to a User and finds that user's assignment, if any. All four
 * are handed to the subclass hook, and the collection passed there is the same one the lookup
 * searched.
 */
package com.welvitro.ccollab.client.commands.admin.review.participant;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.admin.review.AbstractExistingReviewCommand;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractParticipantCommand extends AbstractExistingReviewCommand {

	private IUserRef participantRef;

	public AbstractParticipantCommand() {
	}

	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Description("Username of participant")
	public void setParticipant(IUserRef participantRef) {
		this.participantRef = participantRef;
	}

	public IUserRef getParticipant() {
		return participantRef;
	}

	protected final void execute(Review review, IProgressMonitor monitor) throws CollabClientException {
		monitor.beginTask("Administering participants", 100);

		// A non-blank reason means the current user may not change participants; it becomes the
		// error message, and the review is not read further.
		String whyNotAllowed = review.whyIsNotAllowedToModifyParticipants(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed)) {
			throw new CollabClientInvalidInputException(whyNotAllowed);
		}

		Collection<Review.AssignmentInfo> assignments = review.getAssignmentInfos();
		// Of the 100 units begun above, 20 go to loading assignments, 20 to resolving the user and
		// 60 to the subclass work.
		monitor.worked(20);

		User participant = participantRef.getUser(getEngine(), new SubProgressMonitor(monitor, 20));

		// Stays null when the user holds no assignment in the review, and the subclass decides
		// what that means: assign adds an entry, while poke and remove reject it. Only the first
		// matching entry is taken.
		Review.AssignmentInfo participantAssignment = null;
		for (Review.AssignmentInfo assignment : assignments) {
			if (participant.equals(assignment.user)) {
				participantAssignment = assignment;
				break;
			}
		}
		execute(review, assignments, participant, participantAssignment, new SubProgressMonitor(monitor, 60));

		monitor.done();
	}

	protected abstract void execute(Review review, Collection<Review.AssignmentInfo> assignments, User participant, Review.AssignmentInfo participantAssignment, IProgressMonitor monitor)
			throws CollabClientException;
}
