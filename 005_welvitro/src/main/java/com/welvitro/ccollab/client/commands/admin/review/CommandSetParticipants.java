/*
 * Replaces a review's participant list with the one given on the command line. After checking that
 * the current user may modify participants, it resolves each role=user ref into a role, taken from
 * the review's template, and a user. It then hands the whole list to the review in one call.
 * Progress gives 60 of 100 units to resolving, and each participant's share is split evenly
 * between the role and user lookups.
 */
package com.welvitro.ccollab.client.commands.admin.review;

import com.google.common.collect.Lists;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IParticipantRef;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.progress.IteratorWithProgress;

import java.util.Arrays;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandSetParticipants extends AbstractExistingReviewCommand {

	public final static ICommandDescriptor DESCRIPTOR =
		new SimpleCommandDescriptor(CommandSetParticipants.class,
									"set-participants",
									"Set Participants for a Review",
									"Participants are added or removed as necessary to make the Review match the options of this command.\n\n"
									+ "Example:\n\tccollab admin review set-participants 12345 --participant author=jdoe --participant reviewer=asmith");

	/**
	 * Each entry pairs a role with a user; there is no Optional annotation on the setter, and
	 * execute reads the array's length directly.
	 */
	private IParticipantRef[] participantRefs;

	@ValidateBean.Ordering(2)
	@ValidateBean.Token("participant")
	@ValidateBean.Description("Participants, in the form 'role=user'")
	public void setParticipants( IParticipantRef[] participantRefs ) {
		this.participantRefs = participantRefs;
	}

	public IParticipantRef[] getParticipants() {
		return participantRefs;
	}

	@Override
	protected final void execute( Review review, IProgressMonitor monitor ) throws CollabClientException {
		monitor.beginTask("Administering participants", 100);

		// A non-blank reason from the review blocks the change before any participant is resolved.
		String whyNotAllowed = review.whyIsNotAllowedToModifyParticipants(getCurrentUser());
		if ( StringUtils.isNotBlank(whyNotAllowed) ) {
			throw new CollabClientInvalidInputException(whyNotAllowed);
		}

		// Sized to the number of refs, since each ref yields exactly one assignment.
		List<Review.AssignmentInfo> assignments = Lists.newArrayListWithCapacity(participantRefs.length);
		IteratorWithProgress<IParticipantRef> itr = IteratorWithProgress.getIterator(Arrays.asList(participantRefs),
				"Resolving Participants",
				new SubProgressMonitor(monitor, 60));
		while ( itr.hasNext() ) {
			IParticipantRef participantRef = itr.next();
			IProgressMonitor participantMonitor = itr.getIterationProgressMonitor();
			participantMonitor.beginTask("Resolving Participant", 100);
			Role role = participantRef.getRole(getEngine(),
					review.getTemplate(),
					new SubProgressMonitor(participantMonitor, 50));
			User user = participantRef.getUser(getEngine(),
					new SubProgressMonitor(participantMonitor, 50));

			assignments.add(new Review.AssignmentInfo(user, role));
			participantMonitor.done();
			monitor.subTask("Resolved participant assignment '" + role.getDisplayName() + "'='" + user.getDisplayName() + "'");
		}
		// The full list goes to the review in one call, so entries not listed here are no longer
		// part of the intended set; the current user is passed along for the change.
		review.setAssignments(getCurrentUser(), assignments);
		monitor.subTask("Set " + assignments.size() + " participants");
		monitor.done();
	}
}
