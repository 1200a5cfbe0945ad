package com.welvitro.scm.impl.tfs;

import java.util.List;

/**
 * A team project of the collection, with its users when they were asked for (else null).
 */
public class TfsTeamProject {
	private final String name;
	private final List<TfsUserIdentity> users;

	public TfsTeamProject(String name, List<TfsUserIdentity> users) {
		this.name = name;
		this.users = users;
	}

	public String getName() {
		return name;
	}

	public List<TfsUserIdentity> getUsers() {
		return users;
	}
}
