/*
 * Builds Subversion client configurations from Subclipse repository data. The instance method
 * finds a project's repository location through Subclipse's workspace root and delegates to the
 * static method; RevisionAdapterFactory calls the static method directly. The static method takes
 * Subclipse's client adapter and wraps it in a SubclipseSubversionClient. It fills subversion
 * options with auto-add, recursion into externals and the repository URL. It then has
 * SubversionSystem produce the configuration, which it wraps for resource-based callers.
 */
package com.welvitro.collaborator.ui.subclipse;

import com.welvitro.beans.IScmOptions;
import com.welvitro.beans.ISettableScmOptions;
import com.welvitro.beans.ScmOptions;
import com.welvitro.collaborator.subclipse.SubclipseSubversionClient;
import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.ResourceScmClientConfigurationWrapper;
import com.welvitro.collaborator.team.scm.IResourceScmClientConfigurationFactory;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.subversion.ISubversionClient;
import com.welvitro.scm.impl.subversion.SubversionClientConfiguration;
import com.welvitro.scm.impl.subversion.SubversionSystem;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.tigris.subversion.subclipse.core.ISVNLocalResource;
import org.tigris.subversion.subclipse.core.ISVNRepositoryLocation;
import org.tigris.subversion.subclipse.core.SVNException;
import org.tigris.subversion.subclipse.core.client.NotificationListener;
import org.tigris.subversion.subclipse.core.resources.SVNWorkspaceRoot;
import org.tigris.subversion.svnclientadapter.ISVNClientAdapter;

public class SubclipseClientConfigFactory implements IResourceScmClientConfigurationFactory
{
	public IResourceScmClientConfiguration getClientConfiguration(RepositoryProvider provider, IProgressMonitor monitor)
	throws ScmConfigurationException
	{
		ISVNLocalResource svnResource = SVNWorkspaceRoot.getSVNResourceFor(provider.getProject());
		ISVNRepositoryLocation remoteLocation = svnResource.getRepository();
		// A project with no Subversion repository location fails here with a message naming the
		// provider, instead of passing null on to the static method.
		if (remoteLocation == null)
			throw new ScmConfigurationException("Cannot get Subversion information for provider " + provider);
		return getClientConfiguration(remoteLocation, monitor);
	}
	
	/**
	 * Gets the SCM System configuration that can be used to communicate
	 * with the given remote location. The given remote location must be
	 * managed by a Subclipse-provided repository provider.
	 */
	public static IResourceScmClientConfiguration getClientConfiguration(ISVNRepositoryLocation remoteLocation, IProgressMonitor monitor)
	throws ScmConfigurationException
	{
		ISVNClientAdapter svnClientAdapter;
		try
		{
			svnClientAdapter = remoteLocation.getSVNClient();
		}
		catch (SVNException e)
		{
			// The SVNException is kept as the cause, and the location's label identifies which
			// repository failed.
			throw new ScmConfigurationException("Could not get client adapter for " + remoteLocation.getLabel(), e);
		}
		// Detaches Subclipse's shared notification listener, so commands run through this adapter
		// are not reported to it.
		svnClientAdapter.removeNotifyListener(NotificationListener.getInstance());
		ISubversionClient svnClient = new SubclipseSubversionClient(svnClientAdapter);
		ISettableScmOptions options = new ScmOptions();
		options.setScm("subversion");
		// Auto-add and external recursion are switched on for every configuration this factory
		// makes.
		options.setSvnAutoAdd(true);
		options.setSvnRecurseExternals(true);
		// The URL is taken from the repository location, not from the project's working copy.
		options.setSvnRepoUrl(remoteLocation.getUrl().toString());
		// The options are handed over through the read-only IScmOptions view once all setters have
		// run.
		SubversionClientConfiguration clientConfig = SubversionSystem.INSTANCE.getClientConfiguration(svnClient, (IScmOptions)options, monitor);
		IResourceScmClientConfiguration resourceClientConfig = new ResourceScmClientConfigurationWrapper(clientConfig);
		return resourceClientConfig;
	}
		
}
