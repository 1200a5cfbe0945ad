package com.welvitro.ccollab.service.impl.v7001;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServerNotInitializedException;

/**
 * Collab implementation, based on a single, local user.
 */
public class LocalCollab7001 extends Collab7001 {
	/**
	 * The engine behind this.
	 */
	protected final Engine engine;

	/**
	 * The single user.
	 */
	protected User currentUser;

	public LocalCollab7001(final Engine engine) {
		this.engine = engine;
	}

	/**
	 * "Log in" as a user - based on login-name alone.
	 *
	 * @param login the user to "log in" as.
	 */
	public void loginUser(final String login) {
		// The looked-up user is stored as returned. If the lookup yields null, later calls fail as
		// not authorized.
		this.currentUser = this.engine.userByLogin(login);
	}

	/**
	 * Null method since the logged-in user is enforced by the loginUser method.
	 *
	 * @param password completely ignored parameter.
	 * @return null
	 */
	@Override
	protected String checkPassword(final String password) {
		return null;
	}

	/**
	 * Always null. In this class the user is chosen by loginUser, not by a ticket.
	 */
	public String getLoginTicket(String login, String password) throws ServerNotInitializedException {
		return null;
	}

	/**
	 * Get the current user.
	 *
	 * @return it.
	 */
	@Override
	protected User requireTicketedUser() {
		// Every call that needs a user fails until loginUser has set one.
		if (null == this.currentUser) {
			throw new NotAuthorizedException("User not authorized.  Use loginUser(login) to authorize.");
		}
		return this.currentUser;
	}

	/**
	 * @return the engine behind this soap service.
	 */
	@Override
	protected Engine getEngine() {
		return this.engine;
	}
}
