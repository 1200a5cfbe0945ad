// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.filesystem.ui.wrapper.ChangeSetWrapper); only the members the project calls.
package com.ibm.team.filesystem.ui.wrapper;

import com.ibm.team.repository.client.ITeamRepository;
import com.ibm.team.scm.common.IChangeSet;

public class ChangeSetWrapper {
	private final ITeamRepository repository;
	private final IChangeSet changeSet;

	public ChangeSetWrapper(ITeamRepository repository, IChangeSet changeSet) {
		this.repository = repository;
		this.changeSet = changeSet;
	}

	public ITeamRepository getRepository() {
		return repository;
	}

	public IChangeSet getChangeSet() {
		return changeSet;
	}
}
