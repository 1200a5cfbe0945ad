// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNLogPath); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNLogPath {
	public enum ChangeType {
		ADDED, DELETED, REPLACED, MODIFIED
	}

	public String path;
	public ChangeType action;
	public String copiedFromPath;
	public long copiedFromRevision;
}
