// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.util.CredentialsUtils); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.util;

public final class CredentialsUtils {
	private CredentialsUtils() {
	}

	/** The logged-in user's own credentials are never available here. */
	public static boolean supportsDefaultCredentials() {
		return false;
	}
}
