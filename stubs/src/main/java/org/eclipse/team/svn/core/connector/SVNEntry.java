// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNEntry); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public class SVNEntry {
	public enum Kind {
		NONE, FILE, DIR, UNKNOWN;

		public static Kind fromId(int id) {
			return values()[id];
		}
	}

	public String path;
	public Kind nodeKind;
}
