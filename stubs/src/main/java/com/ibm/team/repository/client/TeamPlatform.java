// Stand-in for IBM Rational Team Concert / Jazz API (com.ibm.team.repository.client.TeamPlatform); only the members the project calls.
package com.ibm.team.repository.client;

import com.ibm.team.repository.common.TeamRepositoryException;
import java.util.LinkedHashMap;
import java.util.Map;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * The team platform of the plain Java client. No Jazz server can be reached from this stand-in:
 * repositories are kept by URI, and logging in to one fails.
 */
public final class TeamPlatform {
	private static boolean started;
	private static final Map<String, ITeamRepository> REPOSITORIES = new LinkedHashMap<String, ITeamRepository>();

	private static final ITeamRepositoryService SERVICE = new ITeamRepositoryService() {
		public synchronized ITeamRepository getTeamRepository(String repositoryURI) {
			ITeamRepository repository = REPOSITORIES.get(repositoryURI);
			if (repository == null) {
				repository = new UnreachableRepository(repositoryURI);
				REPOSITORIES.put(repositoryURI, repository);
			}
			return repository;
		}

		public synchronized ITeamRepository[] getTeamRepositories() {
			return REPOSITORIES.values().toArray(new ITeamRepository[0]);
		}
	};

	private TeamPlatform() {
	}

	public static synchronized void startup() {
		started = true;
	}

	public static synchronized void shutdown() {
		started = false;
	}

	public static synchronized boolean isStarted() {
		return started;
	}

	public static ITeamRepositoryService getTeamRepositoryService() {
		return SERVICE;
	}

	private static final class UnreachableRepository implements ITeamRepository {
		private final String uri;

		UnreachableRepository(String uri) {
			this.uri = uri;
		}

		public String getRepositoryURI() {
			return uri;
		}

		public Object getClientLibrary(Class<?> type) {
			return null;
		}

		public IItemManager itemManager() {
			return null;
		}

		public IContributorManager contributorManager() {
			return null;
		}

		public void registerLoginHandler(ILoginHandler handler) {
		}

		public void login(IProgressMonitor monitor) throws TeamRepositoryException {
			throw new TeamRepositoryException("Cannot reach the Jazz repository " + uri);
		}

		public void logout() {
		}
	}
}
