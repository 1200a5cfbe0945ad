// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNConnectorException); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNConnectorException extends Exception {
	private final int errorId;

	public SVNConnectorException(String message, int errorId, Throwable cause) {
		super(message, cause);
		this.errorId = errorId;
	}

	public int getErrorId() {
		return errorId;
	}
}
