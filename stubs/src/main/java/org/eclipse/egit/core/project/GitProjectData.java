// Stand-in for EGit API (org.eclipse.egit.core.project.GitProjectData); only the members the project calls.
package org.eclipse.egit.core.project;

import org.eclipse.core.resources.IResource;

/** The Git repositories that the resources of one project are mapped to; EGit itself fills them in. */
public class GitProjectData {
	public RepositoryMapping getRepositoryMapping(IResource resource) {
		return null;
	}
}
