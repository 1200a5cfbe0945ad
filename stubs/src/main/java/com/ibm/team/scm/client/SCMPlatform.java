// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.scm.client.SCMPlatform); only the members the project calls.
package com.ibm.team.scm.client;

import com.ibm.team.repository.client.ITeamRepository;

public final class SCMPlatform {
	private SCMPlatform() {
	}

	/** The workspace manager is the SCM client library of the repository. */
	public static IWorkspaceManager getWorkspaceManager(ITeamRepository repository) {
		return (IWorkspaceManager) repository.getClientLibrary(IWorkspaceManager.class);
	}
}
