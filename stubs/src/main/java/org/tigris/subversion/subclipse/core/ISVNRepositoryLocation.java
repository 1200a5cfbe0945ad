// Stand-in for Subclipse API (org.tigris.subversion.subclipse.core.ISVNRepositoryLocation); only the members the project calls.
package org.tigris.subversion.subclipse.core;

import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;
import org.tigris.subversion.svnclientadapter.SVNUrl;

public interface ISVNRepositoryLocation {
	String getLabel();

	SVNUrl getUrl();

	ISVNClientAdapter getSVNClient() throws SVNException;
}
