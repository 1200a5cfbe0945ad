/*
 * Lookup key with three parts: an Integer remote system id, a token string and a remote username
 * string.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface UserFindByRemoteServiceAndRemoteUserRequest {

	public Integer getRemoteSystemId();

	public void setRemoteSystemId(Integer remoteSystemId);

	public String getRemoteSystemToken();

	public void setRemoteSystemToken(String remoteSystemToken);

	public String getRemoteUsername();

	public void setRemoteUsername(String remoteUsername);

}
