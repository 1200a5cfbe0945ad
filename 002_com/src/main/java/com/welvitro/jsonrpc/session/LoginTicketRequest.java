/*
 * Request contract that pairs a login with a password, both plain strings.
 */
package com.welvitro.jsonrpc.session;

public interface LoginTicketRequest
{
	public String getLogin();

	public void setLogin( String login );

	public String getPassword();

	public void setPassword( String password );
}
