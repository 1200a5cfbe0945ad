/*
 * Builds a Subversion client configuration and its SCM options from a Subversive repository
 * location. The instance method accepts a team provider and checks that it is an SVNTeamProvider.
 * It then reads the provider's repository location and passes that location, with the options from
 * getScmOptions, to the static getClientConfiguration, wrapping the result. Both static methods
 * are public, so callers holding only a location, such as the history-view handler, can build the
 * options first and then pass them into getClientConfiguration themselves.
 */
package com.welvitro.collaborator.ui.subversive;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.collaborator.subversive.SVNConnectorSubversionClient;
import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.ResourceScmClientConfigurationWrapper;
import com.welvitro.collaborator.team.scm.IResourceScmClientConfigurationFactory;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.subversion.ISubversionClient;
import com.welvitro.scm.impl.subversion.SubversionClientConfiguration;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.jface.preference.IPreferenceStore;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.svn.core.SVNTeamProvider;
import org.eclipse.team.svn.core.resource.IRepositoryLocation;
import org.eclipse.team.svn.ui.SVNTeamUIPlugin;
import org.eclipse.team.svn.ui.preferences.SVNTeamPreferences;

public class SubversiveClientConfigurationFactory
		implements IResourceScmClientConfigurationFactory {
	public IResourceScmClientConfiguration getClientConfiguration(
			RepositoryProvider provider, IProgressMonitor monitor)
			throws ScmConfigurationException {
		// Any other provider type, including null, fails with an unchecked RuntimeException rather
		// than the declared ScmConfigurationException, so callers that catch only the declared
		// exception will not handle it.
		if (!( provider instanceof SVNTeamProvider )) {
			throw new RuntimeException(
					"Expected SVNTeamProvider: " + provider);
		}
		SVNTeamProvider svnProvider = (SVNTeamProvider) provider;
		IRepositoryLocation repositoryLocation =
				svnProvider.getRepositoryLocation();
		return new ResourceScmClientConfigurationWrapper(
				getClientConfiguration(
						repositoryLocation, getScmOptions(repositoryLocation),
						monitor));
	}

	public static SubversionClientConfiguration getClientConfiguration(
			IRepositoryLocation repositoryLocation, IScmOptions options,
			IProgressMonitor monitor) throws ScmConfigurationException {
		// The location is wrapped in an ISubversionClient, the type SubversionSystem.INSTANCE
		// takes, and the options and monitor pass through unchanged.
		ISubversionClient client =
				new SVNConnectorSubversionClient(repositoryLocation);
		return SubversionSystem.INSTANCE.getClientConfiguration(
				client, options, monitor);
	}

	public static IScmOptions getScmOptions(
			IRepositoryLocation repositoryLocation) {
		ISettableScmOptions options = new ScmOptions();
		options.setScm("subversion");

		IPreferenceStore store =
				SVNTeamUIPlugin.instance().getPreferenceStore();
		// The Subversive preference for selecting new resources becomes the auto-add option.
		boolean isSelectNewResources = SVNTeamPreferences.getBehaviourBoolean(
				store, "resourceSelection.selectNew");
		options.setSvnAutoAdd(isSelectNewResources);

		// This preference is inverted: when externals are treated as local, recursion into
		// externals is turned off, and when the preference is false, setSvnRecurseExternals
		// receives true.
		boolean isDoNotSelectExternals =
				SVNTeamPreferences.getBehaviourBoolean(
						store, "resourceSelection.treatExternalAsLocal");
		options.setSvnRecurseExternals(!isDoNotSelectExternals);

		// The URL comes from the same location the client is built from, so the options and the
		// client refer to one repository when both are made from this location.
		options.setSvnRepoUrl(repositoryLocation.getUrl());
		return options;
	}
}
