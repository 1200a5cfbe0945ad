// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.client.ITeamRepository); only the members the project calls.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import org.eclipse.core.runtime.IProgressMonitor;

public interface ITeamRepository {
	String getRepositoryURI();

	Object getClientLibrary(Class<?> type);

	IItemManager itemManager();

	IContributorManager contributorManager();

	void registerLoginHandler(ILoginHandler handler);

	void login(IProgressMonitor monitor) throws TeamRepositoryException;

	void logout();

	interface ILoginHandler {
		ILoginInfo challenge(ITeamRepository repository);

		interface ILoginInfo {
			String getUserId();

			String getPassword();
		}
	}
}
