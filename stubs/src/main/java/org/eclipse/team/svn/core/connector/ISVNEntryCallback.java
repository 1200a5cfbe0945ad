// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.ISVNEntryCallback); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public interface ISVNEntryCallback {
	void next(SVNEntry entry);
}
