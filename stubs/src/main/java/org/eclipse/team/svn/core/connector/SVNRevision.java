// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNRevision); only the members the project calls.
package org.eclipse.team.svn.core.connector;

/** A revision: a number, or one of the keywords HEAD, BASE, COMMITTED, PREV and WORKING. */
public class SVNRevision {
	private final String text;

	protected SVNRevision(String text) {
		this.text = text;
	}

	public static SVNRevision fromString(String revision) {
		if (revision == null) {
			return null;
		}
		String upper = revision.trim().toUpperCase();
		if (upper.matches("HEAD|BASE|COMMITTED|PREV|WORKING")) {
			return new SVNRevision(upper);
		}
		return new SVNRevision(Long.toString(Long.parseLong(revision.trim())));
	}

	@Override
	public String toString() {
		return text;
	}
}
