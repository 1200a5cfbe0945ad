// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.client.ITeamRepositoryService); only the members the project calls.
package com.ibm.team.repository.client;

public interface ITeamRepositoryService {
	ITeamRepository getTeamRepository(String repositoryURI);

	ITeamRepository[] getTeamRepositories();
}
