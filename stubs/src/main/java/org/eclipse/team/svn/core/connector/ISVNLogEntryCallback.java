// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.connector.ISVNLogEntryCallback); only the members the project calls.
package org.eclipse.team.svn.core.connector;

public interface ISVNLogEntryCallback {
	void next(SVNLogEntry log);
}
