/*
 * Exception reporting a corrupt client installation, built from a message alone or from a message
 * and its underlying cause.
 */
package com.welvitro.ccollab.client;

import com.welvitro.CollabClientRuntimeException;

public class CollabClientCorruptInstallationException extends CollabClientRuntimeException {

	public CollabClientCorruptInstallationException( String message ) {
		super( message );
	}

	public CollabClientCorruptInstallationException( String message, Throwable e ) {
		super( message, e );
	}

}
