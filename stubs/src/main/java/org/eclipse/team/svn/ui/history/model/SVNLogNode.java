// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.ui.history.model.SVNLogNode); only the members the project calls.
package org.eclipse.team.svn.ui.history.model;

import org.eclipse.team.svn.core.connector.SVNLogEntry;

/** A revision shown in the history view. */
public class SVNLogNode {
	private final SVNLogEntry entry;

	public SVNLogNode(SVNLogEntry entry) {
		this.entry = entry;
	}

	public long getRevision() {
		return entry.revision;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof SVNLogNode && ((SVNLogNode) o).getRevision() == getRevision();
	}

	@Override
	public int hashCode() {
		return Long.valueOf(getRevision()).hashCode();
	}

	@Override
	public String toString() {
		return entry.revision + " " + entry.author + ": " + entry.message;
	}
}
