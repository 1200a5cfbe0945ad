// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNEntryInfo); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNEntryInfo {
	public enum ScheduledOperation {
		NORMAL, ADD, DELETE, REPLACE
	}

	public String path;
	public String url;
	public String reposRootUrl;
	public String reposUUID;
	public SVNEntry.Kind kind;
	public ScheduledOperation schedule;
	public String copyFromUrl;
	public long copyFromRevision;
	public long revision;
	public long lastChangedRevision;
}
