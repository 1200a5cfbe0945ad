/*
 * Mirrors the Perforce user list into the server's users, and only an administrator may run it. It
 * loads every Perforce user through the required Perforce client configuration and fetches the
 * server users once. For each Perforce login it looks for a server user with the same login,
 * ignoring case. If none matches, it creates one. It then copies the Perforce full name and email
 * onto the matched or created user and saves it. Logins for which creation returned null are
 * collected and printed as warnings at the end.
 */
package com.welvitro.ccollab.client.commands.admin;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.scm.impl.perforce.IPerforceUser;
import com.welvitro.scm.impl.newp4.P4ClientConf;
import com.welvitro.scm.impl.perforce.PerforceSystem;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class CommandSyncUsers extends Command
{
	// General info
	private static final String NAME = "syncusers";
	/**
	 * Shared by both descriptors, so the main command and its alias print the same help text.
	 */
	private static final String LONG_DESCRIPTION = 
		"Causes all users from Perforce to be mirrored into " + Product.current.getProductName() + ".\n" +
		"\n" +
		"The algorithm is smart enough not to overwrite existing users, only adding " +
		"new users, so this can be run periodically by a script to keep the lists in sync.\n" +
		"\n" +
		"This is not necessary -- or desirable -- if you are using LDAP authentication.\n" + 
		"\n" +
		"You must be logged in as an administrator to execute this command.";
	
	/**
	 * Descriptor for the command under 'ccollab admin'. It names the Perforce system, which is the
	 * same system whose configuration execute requires.
	 */
	public static final ICommandDescriptor DESCRIPTOR
		= new SimpleCommandDescriptor(CommandSyncUsers.class, NAME,
				"Synchronizes the Perforce user list with the " + Product.current.getProductName() + " server",
				LONG_DESCRIPTION, PerforceSystem.INSTANCE);

	// Alias descriptor, so the command is also reachable outside 'ccollab admin'
	public static final ICommandDescriptor DESCRIPTOR_ALIAS = new SimpleCommandDescriptor(CommandSyncUsers.class,
			NAME, "(Alias for ccollab admin syncusers)", LONG_DESCRIPTION, Collections.singleton(PerforceSystem.INSTANCE), true);
	
	@Override
	protected void execute(IProgressMonitor monitor) throws CollabClientException
	{
		// The administrator check runs before any Perforce or server data is loaded.
		if (!getCurrentUser().isAdministrator())
			throw new CollabClientMustBeAdminException("Cannot add users");
		
		// The 75 units are split among three sub-monitors: 5 for resolving the SCM, 40 for loading
		// Perforce users and 30 for the sync loop.
		monitor.beginTask("Running Sync Users", 75);
		
		monitor.subTask("Loading SCM user list...");
		// The cast relies on requireScm for PerforceSystem returning the Perforce client
		// configuration type.
		P4ClientConf p4ClientConfig = (P4ClientConf)requireScm(PerforceSystem.INSTANCE, new SubProgressMonitor(monitor, 5));
		List<? extends IPerforceUser> scmUsers = p4ClientConfig.getAllUsers(new SubProgressMonitor(monitor, 40));
		monitor.subTask("\tfound " + scmUsers.size() + ".");
		
		// With no Perforce users there is nothing to mirror, so the server user list is never
		// fetched.
		if (scmUsers.isEmpty())
			return;
		
		monitor.subTask("Loading " + Product.current.getProductName() + " user list...");
		// Fetched once and reused as the lookup list for every Perforce user. Users created in the
		// loop are not added to it.
		List<User> collabUsers = getEngine().usersFind(10000);
		monitor.subTask("\tfound " + collabUsers.size() + ".");
		
		List<IPerforceUser> createUserFailures = new ArrayList<IPerforceUser>();
		
		IProgressMonitor scmUsersMonitor = new SubProgressMonitor(monitor, 30);
		// Each Perforce user gets 100 units: 40 for the scan, 30 after the create step and 30
		// after the update step.
		scmUsersMonitor.beginTask("Syncing SCM and " + Product.current.getProductName() + " users", scmUsers.size() * 100);
		for (IPerforceUser scmUser : scmUsers)
		{
			scmUsersMonitor.subTask("Syncing SCM user " + scmUser.getLogin());
			User collabUser = null;
			
			IProgressMonitor collabUsersMonitor = new SubProgressMonitor(scmUsersMonitor, 40);
			// The scan reports 100 units per non-matching user. For example, 50 server users give
			// 5000 units.
			collabUsersMonitor.beginTask("Scanning for existing collaborator user", collabUsers.size() * 100);
			for (User user : collabUsers)
			{
				// The match ignores case, so a Perforce login "Alice" reuses an existing server
				// user "alice" instead of creating a new one.
				if (user.getLogin().equalsIgnoreCase(scmUser.getLogin()))
				{
					collabUser = user;
					break;
				}
				collabUsersMonitor.worked(100);
			}
			collabUsersMonitor.done();
			
			// No match was found, so a server user is created with the Perforce login.
			if (collabUser == null)
			{
				monitor.subTask("New Collaborator user: " + scmUser.getLogin());
				collabUser = getEngine().userCreate(scmUser.getLogin());
			}
			scmUsersMonitor.worked(30);

			// A null from userCreate marks the login as failed. The loop continues with the
			// remaining users.
			if (collabUser == null)
				createUserFailures.add(scmUser);
			else
			{
				monitor.subTask("Updating " + format(scmUser));
				// Existing users are updated too: their real name and email are replaced with the
				// Perforce values, then saved.
				collabUser.setRealName(scmUser.getFullName());
				collabUser.setEmail(scmUser.getEmail());
				collabUser.save();
			}
			scmUsersMonitor.worked(30);
		}
		scmUsersMonitor.done();

		// The failures are reported only after every user has been processed, each one through
		// format.
		if (createUserFailures.size() > 0)
		{
			monitor.subTask("WARNING: Some " + PerforceSystem.INSTANCE.getName() + " users couldn't be created in " + Product.current.getProductName() + ":");
			for (IPerforceUser user : createUserFailures)
				monitor.subTask("        " + format(user));
		}
		
		monitor.done();
	}

	/**
	 * Builds a one-line label of the login, followed by " (full name)" and " <email>" when each is
	 * non-null. For example, a user with a login and a full name but no email gives "login (Full
	 * Name)".
	 */
	public String format(IPerforceUser user)
	{
		StringBuffer result = new StringBuffer(user.getLogin());
		if (user.getFullName() != null)
			result.append(" (" + user.getFullName() + ")");
		if (user.getEmail() != null)
			result.append(" <" + user.getEmail() + ">");
		return result.toString();
	}
}
