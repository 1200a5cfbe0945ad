/*
 * Sends the users to synchronise as a Set of UserInfo entries rather than as a List.
 */
package com.welvitro.collaborator.json.interfaces.scm.request;

import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;

import java.util.Set;

public interface P4SyncUsersRequest {
	public Set<UserInfo> getP4Users();

	public void setP4Users(Set<UserInfo> p4Users);
}
