/*
 * Request contract naming a login and a file pattern, without a Role.
 */
package com.welvitro.jsonrpc.user;

public interface DeleteFileSubscriptionRequest
{
	String getLogin();

	void setLogin( String login );

	String getFilePattern();

	void setFilePattern( String filePattern );
}
