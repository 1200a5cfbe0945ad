/*
 * Provides the create command. It reuses the edit command's optional fields but runs with the
 * create flag set, so a new user is made from the login before those fields are applied. Any
 * non-administrator is refused.
 */
package com.welvitro.ccollab.client.commands.admin.user;

import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;

import java.util.Collections;

public class CommandUserCreate extends CommandUserEdit {

	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(CommandUserCreate.class, "create", "Create a new User",
																					"Create a new user.  You must be an Administrator to execute this command.\n\nExamples:\n" +
																							"\tccollab admin user create alice\n" +
																							"\tccollab admin user create bob --phone-number 867-5309",
																					Collections.emptySet());

	public CommandUserCreate() {
		super(true);
	}

	@Override
	protected void throwIfRequireAdmin() throws CollabClientMustBeAdminException {
		throw new CollabClientMustBeAdminException("Cannot create new user");
	}
}
