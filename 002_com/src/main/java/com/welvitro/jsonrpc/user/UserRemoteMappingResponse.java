/*
 * Response that returns the same Integer-to-String map shape that the request sends.
 */
package com.welvitro.jsonrpc.user;

import java.util.Map;

public interface UserRemoteMappingResponse
{
	Map<Integer, String> getRemoteMapping();

	void setRemoteMapping( Map<Integer, String> remoteMapping );
}
