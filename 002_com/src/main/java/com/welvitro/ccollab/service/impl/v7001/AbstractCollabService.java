package com.welvitro.ccollab.service.impl.v7001;

import com.welvitro.ccollab.auth.UserAuthenticators;

/**
 * The service as the server's front ends (SOAP, JSON) offer it: each says who the caller is, and
 * a password is checked against the configured source of users.
 */
public abstract class AbstractCollabService extends Collab7001
{
	/**
	 * @return the login of the user making the call, or null if none is given
	 */
	protected abstract String getUserLogin();

	/**
	 * @return null if the password is the calling user's, otherwise why not
	 */
	@Override
	protected String checkPassword(String password)
	{
		return UserAuthenticators.getUserAuthenticator().authenticateUser(getUserLogin(), password);
	}
}
