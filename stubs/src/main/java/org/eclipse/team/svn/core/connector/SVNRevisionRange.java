// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNRevisionRange); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNRevisionRange {
	public final SVNRevision from;
	public final SVNRevision to;

	public SVNRevisionRange(SVNRevision from, SVNRevision to) {
		this.from = from;
		this.to = to;
	}
}
