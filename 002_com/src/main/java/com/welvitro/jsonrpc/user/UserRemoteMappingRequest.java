/*
 * Login lookup extended with a map from Integer keys to strings.
 */
package com.welvitro.jsonrpc.user;

import java.util.Map;

public interface UserRemoteMappingRequest extends UserFindByLoginRequest
{
	Map<Integer, String> getRemoteMapping();

	void setRemoteMapping( Map<Integer, String> remoteMapping );
}
