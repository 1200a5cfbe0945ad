// Stand-in for EGit API (org.eclipse.egit.core.GitProvider); only the members the project calls.
package org.eclipse.egit.core;

import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.team.core.RepositoryProvider;

/** The repository provider of projects shared with Git. */
public class GitProvider extends RepositoryProvider {
	public static final String ID = "org.eclipse.egit.core.GitProvider";

	private final GitProjectData data = new GitProjectData();

	public GitProjectData getData() {
		return data;
	}

	@Override
	public String getID() {
		return ID;
	}

	@Override
	public void configureProject() {
	}

	@Override
	public void deconfigure() {
	}
}
