/*
 * Exception thrown when the system browser cannot be opened; the package-private constructor takes
 * only a cause and supplies a fixed message, which is how Browser.openURL wraps the failures it
 * catches.
 */
package com.welvitro.util;

import com.welvitro.collaborator.client.exceptions.CollabClientException;

public class CollabClientBrowserLaunchingException extends CollabClientException {

	private static final long serialVersionUID = 4570630105100289847L;

	public CollabClientBrowserLaunchingException( String errorMessage )
	{
		super( errorMessage );
	}

	public CollabClientBrowserLaunchingException( String errorMessage, Throwable cause )
	{
		super( errorMessage, cause );
	}

	CollabClientBrowserLaunchingException( Throwable cause )
	{
		super( "Could not launch browser", cause );
	}

}
