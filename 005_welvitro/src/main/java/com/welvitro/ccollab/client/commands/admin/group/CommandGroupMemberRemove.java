/*
 * Removes one member from a group, following the same order as the add command. The first set
 * target among user, child group, group administrator and All Users picks the branch. The matching
 * Engine remove method is then called and a summary goes to the progress monitor. Unlike adding,
 * no check is made that the member is present before removing it.
 */
package com.welvitro.ccollab.client.commands.admin.group;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.GroupDescription;
import com.welvitro.ccollab.datamodel.User;

import com.welvitro.scm.IScmSystem;

import java.util.Collections;

import org.eclipse.core.runtime.IProgressMonitor;

public class CommandGroupMemberRemove extends AbstractGroupMemberCommand
{
	public static final ICommandDescriptor DESCRIPTOR =	new SimpleCommandDescriptor(CommandGroupMemberRemove.class,
			"remove", "Remove a member from a Group",
			"Remove a member from to a group.  You must be an Administrator to execute this command.\n\n" +
			"Examples:\n" +
			"\tccollab admin group member remove qa --user joe@example.com \n" +
			"\tccollab admin group member remove corporate --group qa",
			Collections.<IScmSystem>emptySet());

	@Override
	void execute(GroupDescription group, IProgressMonitor monitor) throws CollabClientException
	{
		Engine engine = getEngine();
		StringBuilder msg = new StringBuilder("Removed ");

		if (targetUser != null) { // removing a user

			User user = targetUser.getUser(engine, monitor);
			engine.groupMemberRemove(group, user);
			msg.append("User '").append(user.getDisplayName()).append('\'');

		} else if (targetGroup != null) { // removing a group

			GroupDescription childGroup = targetGroup.getGroup(engine);
			engine.groupMemberRemove(group, childGroup);
			msg.append("Group '").append(childGroup.getTitle()).append('\'');

		} else if (targetAdmin != null) { // removing an admin

			// only allow the user to remove the last admin if that user is an administrator
			if (!getCurrentUser().isAdministrator() &&
					engine.usersGroupAdmins(group).size() == 1) {
				// This guard runs before the named admin is resolved. A caller who is not a system
				// administrator is refused whenever the group has exactly one admin, whichever
				// admin is named. With two or more admins, or for an administrator caller, removal
				// goes ahead.
				throw new CollabClientMustBeAdminException("Remove last Group Admin");
			}

			User groupAdmin = targetAdmin.getUser(engine, monitor);
			engine.groupMemberAdminRemove(group, groupAdmin);
			msg.append("Group Administrator '").append(groupAdmin.getDisplayName()).append('\'');

		} else if (targetAllUsers) {
			engine.groupMemberRemove(group, engine.groupFindBuiltIn(GroupDescription.GroupType.ALL_USERS));
			msg.append("All Users");
		}
		// The group title is appended without quotes, giving for example: Removed User 'Joe' from
		// Group QA.
		msg.append(" from Group ").append(group.getTitle());
		monitor.subTask(msg.toString());
	}

}
