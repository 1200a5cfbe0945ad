// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNEntryReference); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNEntryReference {
	public final String path;
	public final SVNRevision pegRevision;

	public SVNEntryReference(String path, SVNRevision pegRevision) {
		this.path = path;
		this.pegRevision = pegRevision;
	}
}
