/*
 * A user reference, also an IRef, that yields a login or a full User from the engine. It can also
 * be tested against a User or a UserInfo to see whether it denotes them.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.ccollab.client.CollabClientInvalidInputException;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.User;

import org.eclipse.core.runtime.IProgressMonitor;

public interface IUserRef extends IRef {
	String getLogin(Engine engine, IProgressMonitor monitor);

	User getUser(Engine engine, IProgressMonitor monitor) throws CollabClientInvalidInputException;

	boolean resolvesTo(User user);

	boolean resolvesTo(UserInfo user);
}
