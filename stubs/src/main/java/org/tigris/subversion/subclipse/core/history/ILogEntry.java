// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.history.ILogEntry); only the members the project calls.
package org.tigris.subversion.subclipse.core.history;

import org.tigris.subversion.subclipse.core.ISVNRemoteResource;
import org.tigris.subversion.subclipse.core.ISVNResource;
import org.tigris.subversion.svnclientadapter.SVNRevision;

public interface ILogEntry {
	SVNRevision.Number getRevision();

	ISVNResource getResource();

	ISVNRemoteResource getRemoteResource();
}
