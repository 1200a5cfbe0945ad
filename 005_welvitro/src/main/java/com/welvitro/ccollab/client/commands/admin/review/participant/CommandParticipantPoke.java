/*
 * Pokes one participant of a review on behalf of the current user. It rejects a user with no
 * assignment, then fetches that user's Assignment object from the review. It asks that object
 * whether the current user may poke, and only then calls poke; the assignment list is not
 * modified.
 */
package com.welvitro.ccollab.client.commands.admin.review.participant;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Assignment;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collection;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

public class CommandParticipantPoke extends AbstractParticipantCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandParticipantPoke.class, "poke", "Poke a participant in a Review");

	public CommandParticipantPoke() {
	}

	protected void execute(Review review, Collection<Review.AssignmentInfo> assignments, User participant, Review.AssignmentInfo participantAssignmentInfo, IProgressMonitor monitor)
			throws CollabClientException {
		if (participantAssignmentInfo == null) {
			throw new CollabClientInvalidInputException("User '" + participant.getLogin() + "' is not a participant in " + review.getDisplayText(false));
		}

		// The AssignmentInfo from the base class only shows membership; the permission check and
		// the poke itself are on the review's Assignment object, fetched here separately.
		Assignment participantAssignment = review.getAssignmentForUser(participant);
		String whyNotAllowed = participantAssignment.whyIsNotAllowedToBePokedBy(getCurrentUser());
		if (StringUtils.isNotBlank(whyNotAllowed)) {
			throw new CollabClientInvalidInputException(whyNotAllowed);
		}

		participantAssignment.poke(getCurrentUser());

		monitor.subTask("Poked '" + participant.getDisplayName() + "'");
	}
}
