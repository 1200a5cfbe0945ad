// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNEntryStatus); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNEntryStatus {
	public enum Kind {
		NONE, UNVERSIONED, NORMAL, ADDED, MISSING, DELETED, REPLACED, MODIFIED, MERGED, CONFLICTED, IGNORED,
		OBSTRUCTED, EXTERNAL, INCOMPLETE
	}

	public String path;
	public Kind textStatus;
}
