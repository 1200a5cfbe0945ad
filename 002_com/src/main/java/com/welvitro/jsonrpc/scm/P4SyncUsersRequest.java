/*
 * Request contract whose only property is a set of UserInfo records.
 */
package com.welvitro.jsonrpc.scm;

import com.welvitro.jsonrpc.user.UserInfo;

import java.util.Set;

public interface P4SyncUsersRequest
{
	Set<UserInfo> getP4Users();

	void setP4Users( Set<UserInfo> p4Users );
}
