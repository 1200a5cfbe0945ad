/*
 * Builds Git client configurations for the review tooling, either from an Eclipse project's Git
 * provider or straight from a JGit repository. The provider path walks from the GitProvider to its
 * project data, then the project's repository mapping, then the repository. It hands that
 * repository to the static factory method and wraps the result. Missing project data or mapping
 * yields null rather than an error.
 */
package com.welvitro.collaborator.ui.git;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.git.GitConnectorClient;
import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.ResourceScmClientConfigurationWrapper;
import com.welvitro.collaborator.team.scm.IResourceScmClientConfigurationFactory;
import com.welvitro.collaborator.ui.CollaboratorUI;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.git.GitClientConfiguration;

import java.io.File;

import org.eclipse.core.resources.IProject;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.egit.core.GitProvider;
import org.eclipse.egit.core.project.GitProjectData;
import org.eclipse.egit.core.project.RepositoryMapping;
import org.eclipse.jgit.lib.Repository;
import org.eclipse.team.core.RepositoryProvider;

public class GitClientConfigurationFactory implements IResourceScmClientConfigurationFactory
{
	public IResourceScmClientConfiguration getClientConfiguration(RepositoryProvider repositoryProvider,
			IProgressMonitor monitor) throws ScmConfigurationException
	{
		try
		{
			// Any other provider type fails with an unchecked exception, which the catch below
			// does not intercept.
			if( !( repositoryProvider instanceof GitProvider ) )
				throw new RuntimeException("Expected GitProvider: " + repositoryProvider);

			GitProvider gitProvider = ( GitProvider )repositoryProvider;
			GitProjectData projectData = gitProvider.getData();

			// Null here and after the mapping lookup means the project has no Git configuration to
			// offer; callers must handle a null result.
			if( projectData == null )
				return null;

			IProject project = repositoryProvider.getProject();
			RepositoryMapping mapping = projectData.getRepositoryMapping( project );
			if( mapping == null )
				return null;

			Repository db = mapping.getRepository();
			return new ResourceScmClientConfigurationWrapper(
					getClientConfiguration( db ));
		}
		catch( CollabClientException e )
		{
			CollaboratorUI.log( "Error in adding the changed files to the Review", e );
			// Only the message is carried into the SCM exception, after the full exception has
			// been logged.
			throw new ScmConfigurationException( e.getMessage() );
		}
	}

	/**
	 * Produces options that name the SCM as "git" and point at the given repository directory.
	 */
	public static IScmOptions getScmOptions(File repositoryLocation)
	{
		ISettableScmOptions options = new ScmOptions();
		options.setScm("git");
		options.setGitRepository(repositoryLocation);

		return options;
	}

	/**
	 * The returned object is a GitConnectorClient, which the branch diff handler relies on when it
	 * casts the result.
	 */
	public static GitClientConfiguration getClientConfiguration( Repository repository ) throws CollabClientException
	{
		return new GitConnectorClient( repository );
	}
}
