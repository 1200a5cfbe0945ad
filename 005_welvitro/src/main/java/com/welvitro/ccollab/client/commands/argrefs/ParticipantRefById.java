/*
 * Names a review participant by a role system name and a numeric user id. The role is resolved
 * through a RoleRefBySystemName lookup, and the user is loaded from the engine by id.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.ReviewTemplate;
import com.welvitro.ccollab.datamodel.Role;
import com.welvitro.ccollab.datamodel.User;

import org.eclipse.core.runtime.IProgressMonitor;

public class ParticipantRefById implements IParticipantRef {

	public ParticipantRefById(String roleSystemName, int userId) {
		role = new RoleRefBySystemName(roleSystemName);
		this.userId = userId;
	}
	
	@Override
	public Role getRole(Engine engine, ReviewTemplate revTempl, IProgressMonitor monitor) throws CollabClientInvalidInputException {
		return role.getRole(engine, revTempl, monitor);
	}
	
	@Override
	public User getUser(Engine engine, IProgressMonitor monitor) throws CollabClientInvalidInputException {
		User user = engine.loadEngineObjectById(User.class, userId);
		// A missing id becomes an input error rather than a null return, so callers get either a
		// user or an exception.
		if (user == null) throw new CollabClientInvalidInputException("No user with id '" + userId + "'");
		return user;
	}

	private final IRoleRef role;
	private final int userId;
}
