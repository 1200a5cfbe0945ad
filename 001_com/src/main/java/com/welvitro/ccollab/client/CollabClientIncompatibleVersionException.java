/*
 * Connectivity exception for an incompatible version, passing its error type, message and optional
 * cause straight to the parent class unchanged.
 */
package com.welvitro.ccollab.client;

public class CollabClientIncompatibleVersionException extends CollabClientServerConnectivityException {

	public CollabClientIncompatibleVersionException( ConnectionErrorType errorType, String errorMessage ) {
		super( errorType, errorMessage );
	}

	public CollabClientIncompatibleVersionException( ConnectionErrorType errorType, String errorMessage, Throwable t ) {
		super( errorType, errorMessage, t );
	}

}
