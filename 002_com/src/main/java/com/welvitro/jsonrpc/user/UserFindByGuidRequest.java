/*
 * Request contract that identifies a user by a single GUID string.
 */
package com.welvitro.jsonrpc.user;

public interface UserFindByGuidRequest
{
	String getUserGuid();

	void setUserGuid( String userGuid );
}
