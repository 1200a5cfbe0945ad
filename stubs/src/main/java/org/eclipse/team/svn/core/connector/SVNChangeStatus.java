// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNChangeStatus); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNChangeStatus extends SVNEntryStatus {
	public long revision;
	public boolean isCopied;
	public boolean isSwitched;
}
