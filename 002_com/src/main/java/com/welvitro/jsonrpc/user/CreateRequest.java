/*
 * User info extended with a password string, used for creating a user.
 */
package com.welvitro.jsonrpc.user;

public interface CreateRequest extends UserInfo
{
	String getPassword();

	void setPassword( String password );
}
