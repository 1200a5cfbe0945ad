/*
 * Refers to a user by login string: getLogin and resolvesTo use the stored login directly, and
 * only getUser asks the engine, failing with an input error when no user has that login. Equality
 * and hash code depend on the login alone, so two references to the same login match as map keys.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;
import org.apache.commons.lang3.ObjectUtils;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A login-based implementation of the IUserRef interface; the login is passed around without getting the user from the
 * server until needed
 */
public class UserRefByLogin implements IUserRef {

	public UserRefByLogin(String login) {
		super();
		this.login = login;
	}

	@Override
	public String getLogin(Engine engine, IProgressMonitor monitor) {
		return login; // just return the login without actually doing a database query
	}

	@Override
	public User getUser(Engine engine, IProgressMonitor monitor) throws CollabClientInvalidInputException {
		monitor.beginTask("Loading user", 20);
		User user = engine.userByLogin(login);
		if (user == null) throw new CollabClientInvalidInputException(
				"User with login '" + login + "' does not exist.  You probably need to create the User first.");
		monitor.subTask("Found User '" + login + "'");
		monitor.done();
		return user;
	}

	@Override
	public boolean resolvesTo(User user) {
		// The comparison is exact and case-sensitive, unlike the role lookup.
		return user.getLogin().equals(login);
	}

	@Override
	public boolean resolvesTo(UserInfo user) {
		return login.equals(user.getLogin());
	}

	@Override
	public String getRef() {
		return login;
	}

	@Override
	public boolean equals(Object obj) {
		return (obj instanceof UserRefByLogin)
				&& ObjectUtils.equals(login, ((UserRefByLogin)obj).login);
	}

	@Override
	public int hashCode() {
		// A null login hashes as the empty string, which is consistent with equals treating two
		// null logins as equal.
		return StringUtils.defaultString(login).hashCode();
	}

	String login;
}
