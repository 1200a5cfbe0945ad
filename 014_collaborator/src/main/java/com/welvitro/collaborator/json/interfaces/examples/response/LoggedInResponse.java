/*
 * Response view with a single login-state flag, whose getter carries the NoAuthRequired
 * annotation.
 */
package com.welvitro.collaborator.json.interfaces.examples.response;

import com.welvitro.collaborator.json.services.NoAuthRequired;

public interface LoggedInResponse
{

	@NoAuthRequired
	Boolean isLoggedIn();

}
