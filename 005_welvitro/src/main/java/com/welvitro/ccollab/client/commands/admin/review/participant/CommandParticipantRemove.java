/*
 * Removes one participant from a review. A user with no assignment is rejected; otherwise that
 * user's entry is dropped from the assignment list, and the reduced list is passed to the review
 * as the current user.
 */
package com.welvitro.ccollab.client.commands.admin.review.participant;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandParticipantRemove extends AbstractParticipantCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandParticipantRemove.class,
																					"remove", "Remove a participant from a Review");

	public CommandParticipantRemove() {
	}

	protected void execute(Review review, Collection<Review.AssignmentInfo> assignments, User participant, Review.AssignmentInfo participantAssignment, IProgressMonitor monitor)
			throws CollabClientException {
		if (participantAssignment == null) {
			throw new CollabClientInvalidInputException("User '" + participant.getLogin() + "' is not a participant in " + review.getDisplayText(false));
		}
		// Removes exactly the entry the base class matched, so other users' assignments stay in
		// the list handed back to the review.
		assignments.remove(participantAssignment);
		review.setAssignments(getCurrentUser(), assignments);

		monitor.subTask("Removed User '" + participant.getLogin() + "' from " + review.getDisplayText(true));
	}
}
