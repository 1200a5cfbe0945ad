/*
 * Request contract that subscribes a login to a file pattern under a given Role.
 */
package com.welvitro.jsonrpc.user;

public interface CreateFileSubscriptionRequest
{
	String getLogin();

	void setLogin( String login );

	String getFilePattern();

	void setFilePattern( String filePattern );

	Role getRole();

	void setRole( Role role );
}
