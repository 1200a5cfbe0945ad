package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

import java.io.IOException;

/**
 * When client has IOException during asking for username or password(while authentication)
 */
public class CollabClientAskIOException extends CollabClientException {

	/**
	 * Keeps the IOException raised while prompting as the cause, next to the message.
	 */
	public CollabClientAskIOException( String message, IOException cause ) {
		super( message, cause );
	}
}
