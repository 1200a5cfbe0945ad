/*
 * Request contract with two string properties: a login and an accompanying ticket value.
 */
package com.welvitro.jsonrpc.session;

public interface AuthenticationRequest
{
	public String getLogin();

	public void setLogin( String login );

	public String getTicket();

	public void setTicket( String ticket );
}
