/*
 * Request contract that carries a client build number as a boxed Integer.
 */
package com.welvitro.jsonrpc.user;

public interface ClientBuildRequest
{
	void setClientBuild( Integer clientBuild );

	Integer getClientBuild();
}
