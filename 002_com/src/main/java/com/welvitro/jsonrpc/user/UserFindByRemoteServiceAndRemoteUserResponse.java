/*
 * Returns users as a map from Integer keys to UserInfo values.
 */
package com.welvitro.jsonrpc.user;

import java.util.Map;

public interface UserFindByRemoteServiceAndRemoteUserResponse
{
	Map<Integer, UserInfo> getRemoteMapUserInfo();

	void setRemoteMapUserInfo( Map<Integer, UserInfo> remoteMapUserInfo );
}
