/*
 * Assigns a user to a role in a review, or changes the role of a user who is already assigned. The
 * role reference is resolved against the review's template. The assignment list from the base
 * class is then extended or edited in place, and the whole list is passed back to the review as
 * the current user.
 */
package com.welvitro.ccollab.client.commands.admin.review.participant;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.client.commands.argrefs.RoleRefBySystemName;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;

import java.util.Collection;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandParticipantAssign extends AbstractParticipantCommand {
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandParticipantAssign.class, "assign", "Assign a User to a participant Role in a Review");

	/**
	 * Role argument, resolved only at execution time, against the template of the review being
	 * changed.
	 */
	private IRoleRef roleRef;

	public CommandParticipantAssign() {
	}

	@ValidateBean.Token("role")
	@Command.Argument
	@ValidateBean.Ordering(3)
	@ValidateBean.Description("Role of participant in Review")
	public void setRoleRef(IRoleRef role) {
		this.roleRef = role;
	}

	public IRoleRef getRoleRef() {
		return roleRef;
	}

	protected void execute(Review review, Collection<Review.AssignmentInfo> assignments, User participant, Review.AssignmentInfo participantAssignment, IProgressMonitor monitor)
			throws CollabClientException {
		monitor.beginTask("Assigning participant to review", 100);

		Role role = roleRef.getRole(getEngine(), review.getTemplate(), new SubProgressMonitor(monitor, 20));
		String roleDisplayString = RoleRefBySystemName.getDisplayString(role);

		// With no existing entry, a new one pairing user and role is appended; otherwise the
		// existing entry's role is overwritten, so this command never gives one user a second
		// entry.
		if (participantAssignment == null) {
			participantAssignment = new Review.AssignmentInfo(participant, role);
			assignments.add(participantAssignment);
		}
		else {
			participantAssignment.role = role;
		}
		monitor.worked(20);

		// Hands the whole edited list, not just the one changed entry, to the review under the
		// current user.
		review.setAssignments(getCurrentUser(), assignments);

		monitor.subTask("Assigned User '" + participant.getLogin() + "' to " + review.getDisplayText(true) + " as Role '" + roleDisplayString + "'");
		monitor.done();
	}
}
