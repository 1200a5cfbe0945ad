/*
 * Request contract that carries a single client GUID string.
 */
package com.welvitro.jsonrpc.user;

public interface ClientGuidRequest
{
	void setClientGuid( String clientGuid );

	String getClientGuid();
}
