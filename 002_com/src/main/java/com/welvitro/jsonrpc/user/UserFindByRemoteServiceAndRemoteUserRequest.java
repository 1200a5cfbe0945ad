/*
 * Identifies a user on a remote system by that system's integer id and token, plus the username
 * used there.
 */
package com.welvitro.jsonrpc.user;

public interface UserFindByRemoteServiceAndRemoteUserRequest
{
	public Integer getRemoteSystemId();

	public void setRemoteSystemId( Integer remoteSystemId );

	public String getRemoteSystemToken();

	public void setRemoteSystemToken( String remoteSystemToken );

	public String getRemoteUsername();

	public void setRemoteUsername( String remoteUsername );
}
