// Stand-in for EGit API (org.eclipse.egit.core.project.RepositoryMapping); only the members the project calls.
package org.eclipse.egit.core.project;

import org.eclipse.jgit.lib.Repository;

public class RepositoryMapping {
	private final Repository repository;

	public RepositoryMapping(Repository repository) {
		this.repository = repository;
	}

	public Repository getRepository() {
		return repository;
	}
}
