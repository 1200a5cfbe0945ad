/*
 * Request contract naming a login and an author, without the Role that the create request carries.
 */
package com.welvitro.jsonrpc.user;

public interface DeleteAuthorSubscriptionRequest
{
	String getLogin();

	void setLogin( String login );

	String getAuthor();

	void setAuthor( String author );
}
