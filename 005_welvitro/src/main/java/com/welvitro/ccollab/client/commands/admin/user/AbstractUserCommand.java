/*
 * Base for user administration commands that either create a new user or act on an existing one,
 * as chosen by the create flag. The final execute checks admin rights, obtains the User and hands
 * it to the subclass hook for field changes, then saves it. Non-administrators are not refused
 * outright: the subclass's throwIfRequireAdmin decides what they may do. A static helper maps a
 * role reference to the request Role enum.
 */
package com.welvitro.ccollab.client.commands.admin.user;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.collaborator.json.interfaces.user.request.Role;

import org.apache.commons.lang.StringUtils;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public abstract class AbstractUserCommand extends Command {
	protected IUserRef userRef;
	/**
	 * True when the command makes a new user from the given login instead of looking one up; the
	 * subclass constructor sets it.
	 */
	final boolean create;

	public AbstractUserCommand(boolean create) {
		this.create = create;
	}

	@Command.Argument
	@ValidateBean.Ordering(1)
	@ValidateBean.Token("user")
	@ValidateBean.Description("login or username of the user")
	public void setUserRef(IUserRef userRef) {
		this.userRef = userRef;
	}

	public IUserRef getUserRef() {
		return userRef;
	}

	protected final void execute(IProgressMonitor monitor) throws CollabClientException {
		monitor.beginTask("Executing user command", 100);

		// Administrators skip the check. For anyone else, the subclass hook throws when the
		// requested action needs admin rights and returns normally to allow it.
		if (!getCurrentUser().isAdministrator()) {
			throwIfRequireAdmin();
		}

		User user = null;
		if (create) {
			user = this.getEngine().userCreate(userRef.getLogin(getEngine(), new NullProgressMonitor()));
			// A null result means creation failed. The reference is then looked up to tell a
			// duplicate login from an invalid one; any failure of that lookup is swallowed and
			// treated as no existing user, which yields the invalid-login message.
			if (user == null) {
				User existingUser;
				try {
					existingUser = userRef.getUser(getEngine(), new SubProgressMonitor(monitor, 20));
				}
				catch (Throwable tbl) {
					existingUser = null;
				}
				if (existingUser != null) {
					throw new CollabClientInvalidInputException("User login '" + existingUser.getLogin() + "' already exists");
				}
				throw new CollabClientInvalidInputException("User login name was invalid");
			}

			monitor.worked(20);
			monitor.subTask("Created new User '" + user.getLogin() + "'");
		}
		else {
			user = userRef.getUser(getEngine(), new SubProgressMonitor(monitor, 20));
		}

		execute(user, new SubProgressMonitor(monitor, 60));

		// Saved once, after the subclass has applied all its changes, for both new and existing
		// users; if the subclass throws, this save is skipped.
		user.save(true);
		monitor.worked(20);
		monitor.done();
	}

	/**
	 * The subscription role that the reference names, in any letter case, e.g. "reviewer" gives
	 * REVIEWER.
	 */
	public static Role getRole(IRoleRef roleRef) throws CollabClientInvalidInputException {
		try {
			// Case is ignored by upper-casing. A name matching no constant throws
			// IllegalArgumentException, which becomes an input error listing the valid roles in
			// lower case.
			return Role.valueOf(roleRef.getRef().toUpperCase());
		} catch (IllegalArgumentException e) {
			throw new CollabClientInvalidInputException("Role '" + roleRef.getRef() + "' does not exist.  Valid Roles are "
					+ StringUtils.join(Role.values(), ", ").toLowerCase());
		}
	}

	protected abstract void throwIfRequireAdmin() throws CollabClientMustBeAdminException;

	protected abstract void execute(User user, IProgressMonitor monitor) throws CollabClientException;
}
