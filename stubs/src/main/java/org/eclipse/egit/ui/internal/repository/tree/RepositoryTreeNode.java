// Stand-in for EGit API (org.eclipse.egit.ui.internal.repository.tree.RepositoryTreeNode); only the members the project calls.
package org.eclipse.egit.ui.internal.repository.tree;

import org.eclipse.jgit.lib.Repository;

/** A node of the repositories view: a branch, tag or other object of one repository. */
public class RepositoryTreeNode<T> {
	private final Repository repository;
	private final T object;

	public RepositoryTreeNode(Repository repository, T object) {
		this.repository = repository;
		this.object = object;
	}

	public Repository getRepository() {
		return repository;
	}

	public T getObject() {
		return object;
	}
}
