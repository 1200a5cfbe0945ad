// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.ui.history.ISVNHistoryViewInfo); only the members the project calls.
package org.eclipse.team.svn.ui.history;

import org.eclipse.core.resources.IResource;
import org.eclipse.team.svn.core.connector.SVNLogEntry;
import org.eclipse.team.svn.core.resource.IRepositoryResource;
import org.eclipse.team.svn.ui.history.data.SVNLocalFileRevision;

public interface ISVNHistoryViewInfo {
	IResource getResource();

	IRepositoryResource getRepositoryResource();

	long getCurrentRevision();

	boolean isPending();

	boolean isRelatedPathsOnly();

	boolean isGrouped();

	int getMode();

	SVNLocalFileRevision[] getLocalHistory();

	SVNLogEntry[] getRemoteHistory();
}
