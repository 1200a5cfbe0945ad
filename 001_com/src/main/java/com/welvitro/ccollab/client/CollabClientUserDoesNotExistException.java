/*
 * Connectivity exception of type NOT_AUTHORIZED whose message quotes the login that has no
 * matching user.
 */
package com.welvitro.ccollab.client;

public class CollabClientUserDoesNotExistException extends CollabClientServerConnectivityException {

	public CollabClientUserDoesNotExistException( String login ) {
		super( ConnectionErrorType.NOT_AUTHORIZED, "User with login '" + login + "' does not exist" );
	}

}
