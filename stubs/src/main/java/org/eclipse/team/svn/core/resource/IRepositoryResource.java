// Stand-in for Subversive (Eclipse Team SVN) API (org.eclipse.team.svn.core.resource.IRepositoryResource); only the members the project calls.
package org.eclipse.team.svn.core.resource;

public interface IRepositoryResource {
	IRepositoryLocation getRepositoryLocation();
}
