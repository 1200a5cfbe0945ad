// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.resource.IRepositoryLocation); only the members the project calls.
package org.eclipse.team.svn.core.resource;

import org.eclipse.team.svn.core.connector.ISVNConnector;

public interface IRepositoryLocation {
	String getUrl();

	ISVNConnector acquireSVNProxy();

	void releaseSVNProxy(ISVNConnector proxy);
}
