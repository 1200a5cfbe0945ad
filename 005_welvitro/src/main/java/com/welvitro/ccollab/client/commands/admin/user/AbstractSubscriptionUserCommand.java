/*
 * Runs a subscription command for one user through the JSON API. The user reference arrives as the
 * first command argument. executeJson reads the current user's admin flag and, for a caller who is
 * not an admin, lets the subclass refuse the run. It then passes the login from the reference to
 * the subclass's own executeJson.
 */
package com.welvitro.ccollab.client.commands.admin.user;

import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.client.CollabClientMustBeAdminException;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.argrefs.IRoleRef;
import com.welvitro.ccollab.client.commands.argrefs.IUserRef;
import com.welvitro.collaborator.json.interfaces.user.request.Role;
import com.welvitro.collaborator.client.exceptions.CollabClientException;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Base for the subscription commands of one user that run through the JSON API. The subclass acts
 * on the user's login.
 */
public abstract class AbstractSubscriptionUserCommand extends Command {
	protected IUserRef userRef;
	/**
	 * Set once by the subclass constructor; kept package-visible so that subclasses can read it.
	 */
	final boolean create;

	public AbstractSubscriptionUserCommand(boolean create) {
		this.create = create;
	}

	/**
	 * The first positional argument, under the token user; getRef on the stored reference gives
	 * the string that the subclass receives as its login.
	 */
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

	@Override
	protected final void executeJson(IProgressMonitor monitor) throws CollabClientException {
		// For non-administrators the subclass decides what is forbidden.
		if (!Boolean.TRUE.equals(getCurrentUserInfo().getAdmin())) {
			// A null admin flag counts as not admin, because only Boolean.TRUE passes; the
			// subclass stops the run by throwing, and if it returns the run goes on.
			throwIfRequireAdminJson();
		}
		// Reached only after the admin check; userRef must have been set through setUserRef,
		// because getRef is called on it directly.
		executeJson(userRef.getRef(), monitor);
	}

	/**
	 * Resolves roles through AbstractUserCommand, so both command families turn role references
	 * into roles the same way.
	 */
	protected static Role getRole(IRoleRef roleRef) throws CollabClientInvalidInputException {
		return AbstractUserCommand.getRole(roleRef);
	}

	/**
	 * Called only for callers who are not admins; an implementation throws to refuse the run or
	 * returns to allow it.
	 */
	protected abstract void throwIfRequireAdminJson() throws CollabClientMustBeAdminException;

	protected abstract void executeJson(String login, IProgressMonitor monitor) throws CollabClientException;
}
