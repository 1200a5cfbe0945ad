/*
 * Request contract that identifies a user by login; the comments and remote-mapping requests
 * extend it.
 */
package com.welvitro.jsonrpc.user;

public interface UserFindByLoginRequest
{
	String getLogin();

	void setLogin( String login );
}
