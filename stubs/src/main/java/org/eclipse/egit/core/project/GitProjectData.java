// Stand-in for EGit API (org.eclipse.egit.core.project.GitProjectData); only the members the project calls.
package org.eclipse.egit.core.project;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

import org.eclipse.core.resources.IResource;

/** The Git repositories that the resources of one project are mapped to; EGit (its host) fills them in. */
public class GitProjectData {
	private final List<RepositoryMapping> mappings = new ArrayList<RepositoryMapping>();

	public void setRepositoryMappings(Collection<RepositoryMapping> newMappings) {
		mappings.clear();
		mappings.addAll(newMappings);
	}

	/** The mapping of the mapped container that holds the resource, or null. */
	public RepositoryMapping getRepositoryMapping(IResource resource) {
		for (RepositoryMapping mapping : mappings) {
			if (mapping.getContainer().getFullPath().isPrefixOf(resource.getFullPath())) {
				return mapping;
			}
		}
		return null;
	}
}
