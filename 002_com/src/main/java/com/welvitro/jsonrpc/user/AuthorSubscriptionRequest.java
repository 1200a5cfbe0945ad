/*
 * Request contract that links a login to an author under a given Role.
 */
package com.welvitro.jsonrpc.user;

public interface AuthorSubscriptionRequest
{
	String getLogin();

	void setLogin( String login );

	String getAuthor();

	void setAuthor( String author );

	Role getRole();

	void setRole( Role role );
}
