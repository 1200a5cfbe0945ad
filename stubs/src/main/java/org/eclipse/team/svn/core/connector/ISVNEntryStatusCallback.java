// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.ISVNEntryStatusCallback); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public interface ISVNEntryStatusCallback {
	void next(SVNChangeStatus status);
}
