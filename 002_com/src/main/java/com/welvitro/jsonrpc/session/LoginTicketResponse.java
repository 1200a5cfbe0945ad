/*
 * Read-only response contract exposing one login-ticket string, with no setter declared.
 */
package com.welvitro.jsonrpc.session;

public interface LoginTicketResponse
{
	public String getLoginTicket();
}
