// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.SVNTeamProvider); only the members the project calls.
package org.eclipse.team.svn.core;

import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;

/** The repository provider of projects shared with Subversion; the host plug-in sets it up. */
public abstract class SVNTeamProvider extends RepositoryProvider {
	public abstract IRepositoryLocation getRepositoryLocation();
}
