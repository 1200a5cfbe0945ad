/*
 * Connectivity exception of type NOT_AUTHORIZED whose message names the rejected login but never
 * the password that went with it.
 */
package com.welvitro.ccollab.client;

public class CollabClientLoginCredentialsInvalidException extends CollabClientServerConnectivityException {
	private static final long	serialVersionUID	= 6432844154124149750L;

	public CollabClientLoginCredentialsInvalidException( String login ) {
		super( ConnectionErrorType.NOT_AUTHORIZED, "Invalid username (" + login + ") or password." );
	}

}
