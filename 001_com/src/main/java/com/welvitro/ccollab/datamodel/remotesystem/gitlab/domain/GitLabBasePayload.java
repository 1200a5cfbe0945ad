/*
 * Plain bean that holds one GitLabRepository through a getter and setter, with no other state.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

public class GitLabBasePayload {

	private GitLabRepository repository;

	public GitLabRepository getRepository() {
		return repository;
	}

	public void setRepository(GitLabRepository repository) {
		this.repository = repository;
	}
}
