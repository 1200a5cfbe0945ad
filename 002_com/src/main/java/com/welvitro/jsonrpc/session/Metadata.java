/*
 * Contract with two string properties: the client's name and the server version that the client
 * expects.
 */
package com.welvitro.jsonrpc.session;

public interface Metadata
{
	public String getClientName();

	public void setClientName( String clientName );

	public String getExpectedServerVersion();

	public void setExpectedServerVersion( String expectedServerVersion );
}
