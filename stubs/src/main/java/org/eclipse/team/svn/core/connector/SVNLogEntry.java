// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNLogEntry); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNLogEntry {
	public long revision;
	public String author;
	public long date;
	public String message;
	public SVNLogPath[] changedPaths;
}
