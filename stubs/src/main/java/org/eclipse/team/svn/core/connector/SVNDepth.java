// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.SVNDepth); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public enum SVNDepth {
	EMPTY, FILES, IMMEDIATES, INFINITY
}
