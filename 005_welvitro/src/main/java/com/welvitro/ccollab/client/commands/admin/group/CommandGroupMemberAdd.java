/*
 * Adds one member to a group: a user, a child group, a group administrator or the built-in All
 * Users group. execute takes the first target that is set, in that order. It rejects the request
 * with an invalid-input error when that member is already present. Otherwise it calls the matching
 * Engine add method and reports a summary line through the progress monitor.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;

import com.welvitro.scm.IScmSystem;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupMemberAdd extends AbstractGroupMemberCommand
{
	public static final ICommandDescriptor DESCRIPTOR =	new SimpleCommandDescriptor(CommandGroupMemberAdd.class, "add", "Add a member to a Group",
			"Add a member to a group.  You must be an Administrator to execute this command.\n\n" +
			"Examples:\n" +
			"\tccollab admin group member add qa --user joe@example.com \n" +
			"\tccollab admin group member add corporate --group qa",
			Collections.<IScmSystem>emptySet());

	@Override
	void execute(GroupDescription group, IProgressMonitor monitor) throws CollabClientException
	{
		Engine engine = getEngine();
		StringBuilder msg = new StringBuilder("Added ");

		// Only one branch runs, so when several targets are set, a user wins over a group, a group
		// over an admin, and an admin over All Users.
		if (targetUser != null) // adding a user
		{
			User user = targetUser.getUser(engine, monitor);

			// make sure the user being added is not already in the group!
			for (GroupDescription userGroup : engine.groupsByUser(user)) {
				// Existing membership is found by scanning the groups the engine lists for this
				// user and comparing each one with the target group by equals.
				if (userGroup.equals(group)) {
					throw new CollabClientInvalidInputException("Group '" + group.getGuid() +
							"' already has User member '" + user.getLogin() + "'");
				}
			}

			engine.groupMemberAdd(group, user);
			msg.append("User '").append(user.getDisplayName()).append('\'');

		} else if (targetGroup != null) { // adding a group
			GroupDescription child = targetGroup.getGroup(engine);

			// make sure the group being added is not already in the group!
			for (GroupDescription childGroup : engine.groupsByParentGroup(group)) {
				// The child check looks from the parent side: it scans the target group's child
				// groups rather than the groups the child belongs to.
				if (childGroup.equals(child)) {
					throw new CollabClientInvalidInputException("Group '" + group.getGuid() +
							"' already has Group member '" + child.getTitle() + "'");
				}
			}

			engine.groupMemberAdd(group, child);
			msg.append("Group '").append(child.getTitle()).append('\'');

		} else if (targetAdmin != null) { // adding an admin
			User groupAdmin = targetAdmin.getUser(engine, monitor);

			// make sure the admin being added is not already in the group!
			for (GroupDescription adminGroup : engine.groupsByAdmin(groupAdmin)) {
				// This compares against the groups listed by admin, not by member, so only an
				// existing administrator entry for this group blocks the add.
				if (adminGroup.equals(group)) {
					throw new CollabClientInvalidInputException("Group '" + group.getGuid() +
							"' already has Group Administrator '" + groupAdmin.getLogin() + "'");
				}

			}

			engine.groupMemberAdminAdd(group, groupAdmin);
			msg.append("Group Administrator '").append(groupAdmin.getDisplayName()).append('\'');

		} else if (targetAllUsers) { // adding AllUsers group
			// All Users is looked up as the built-in group of type ALL_USERS and is then checked
			// and added like any other child group.
			GroupDescription allUsersGroup = engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS);

			// make sure the group being added is not already in the group!
			for (GroupDescription childGroup : engine.groupsByParentGroup(group)) {
				if (childGroup.equals(allUsersGroup)) {
					throw new CollabClientInvalidInputException("Group '" + group.getGuid() +
							"' already contains All Users");
				}
			}

			engine.groupMemberAdd(group, allUsersGroup);
			msg.append("All Users");
		}
		
		// Each branch builds part of the summary, so adding a user shown as Joe to group QA
		// reports: Added User 'Joe' to Group 'QA'.
		msg.append(" to Group '").append(group.getTitle()).append('\'');
		monitor.subTask(msg.toString());
	}

}
