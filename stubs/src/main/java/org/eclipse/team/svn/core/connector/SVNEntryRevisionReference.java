// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNEntryRevisionReference); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNEntryRevisionReference extends SVNEntryReference {
	public final SVNRevision revision;

	public SVNEntryRevisionReference(String path) {
		this(path, null, null);
	}

	public SVNEntryRevisionReference(String path, SVNRevision pegRevision, SVNRevision revision) {
		super(path, pegRevision);
		this.revision = revision;
	}
}
