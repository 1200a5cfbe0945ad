// Stand-in for EGit API (org.eclipse.egit.core.project.RepositoryMapping); only the members the project calls.
package org.eclipse.egit.core.project;

import org.eclipse.core.resources.IContainer;
import org.eclipse.jgit.lib.Repository;

/** Maps the resources under one container to the Git repository they belong to. */
public class RepositoryMapping {
	private final IContainer container;
	private final Repository repository;

	public RepositoryMapping(IContainer container, Repository repository) {
		this.container = container;
		this.repository = repository;
	}

	public IContainer getContainer() {
		return container;
	}

	public Repository getRepository() {
		return repository;
	}
}
