/*
 * Client exception carrying just a message, raised where an operation requires administrator
 * rights.
 */
package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public class CollabClientMustBeAdminException extends CollabClientException {

	public CollabClientMustBeAdminException( String message ) {
		super( message );
	}
}
