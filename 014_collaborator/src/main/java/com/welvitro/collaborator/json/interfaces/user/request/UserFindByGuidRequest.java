/*
 * Lookup request that holds a single user guid string.
 */
package com.welvitro.collaborator.json.interfaces.user.request;

public interface UserFindByGuidRequest {

	public String getUserGuid();

	public void setUserGuid(String userGuid);

}
