/*
 * Routes resource-based SCM calls to a client configuration chosen per Team repository provider.
 * For a resource, the provider of its project is looked up, and a factory is then found among the
 * contributions to the clientConfigurationProvider extension point by matching the provider ID;
 * the factory builds the configuration. Each result is cached per provider in one map, shared by
 * resource lookups, isSupportedSCM and logStatus, and nothing is ever removed from it. A project
 * without a provider, an unmatched ID or a factory that fails to load all yield the NONE
 * configuration. Queries that would need a single SCM system, user name or server configuration
 * throw UnsupportedOperationException, and changelist and version queries return null.
 */
package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.team.none.NoneResourceScmClientConfiguration;
import com.welvitro.collaborator.team.scm.IResourceScmClientConfigurationFactory;
import com.welvitro.collections.Tuple;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;

import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IConfigurationElement;
import org.eclipse.core.runtime.IExtensionRegistry;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.Platform;
import org.eclipse.team.core.RepositoryProvider;

/**
 *
 * Composite IScmClientConfiguration implementation which uses a client configuration 
 * for IRepositoryProviders which contain a resource.
 *
 */
public class ClientConfigurationManager extends ResourceScmClientConfiguration implements IResourceScmClientConfiguration
{
	private static final String CLIENT_CONFIG_FACTORY_EXTENSION_POINT = "com.welvitro.collaborator.ide.clientConfigurationProvider";
	private static final String REPOSITORY_PROVIDER_ID_ATTRIBUTE = "repositoryProviderId";
	private static final String CLASS_ATTRIBUTE = "class";
	private static final Log LOG = LogFactory.getLog(ClientConfigurationManager.class);
	
	/**
	 * Sentinel shared by every fallback path; isSupportedSCM compares against it by identity.
	 */
	private static final IResourceScmClientConfiguration NONE_CLIENT_CONFIG = NoneResourceScmClientConfiguration.INSTANCE;

	/**
	 *
	 * Abuse the extension point mechanism to find the appropriate repository provider to support MANY repository providers
	 * @param provider
	 * @throws ScmConfigurationException
	 */
	private static IResourceScmClientConfiguration getClientConfigFor(RepositoryProvider provider) throws ScmConfigurationException
	{
		// Abuse the extension point mechanism to find the appropriate repository provider to support MANY repository providers
		IExtensionRegistry registry = Platform.getExtensionRegistry();
		IConfigurationElement[] factoryElements = registry.getConfigurationElementsFor(CLIENT_CONFIG_FACTORY_EXTENSION_POINT);

		String providerId = provider.getID();
		IResourceScmClientConfigurationFactory clientConfigFactory = null;

		for (int i = 0; i < factoryElements.length; i++)
		{
			String factoryProviderId = factoryElements[i].getAttribute(REPOSITORY_PROVIDER_ID_ATTRIBUTE);
			// A missing attribute yields null, which never equals the provider ID, so such
			// elements are skipped.
			if (providerId.equals(factoryProviderId))
			{
				try {
					clientConfigFactory = (IResourceScmClientConfigurationFactory)factoryElements[i].createExecutableExtension(CLASS_ATTRIBUTE);
				}
				catch (CoreException e)
				{
					Collaborator.log("Could not load " + IResourceScmClientConfigurationFactory.class.getSimpleName() + " for RepositoryProvider id: " + providerId, e);
				}
				// The first element with a matching ID ends the search even if creating its
				// factory failed, so later elements with the same ID are never tried.
				break;
			}
		}

		// Null here covers both no matching element and a failed instantiation; either way the
		// NONE configuration is returned and then cached by the caller.
		if (clientConfigFactory == null)
		{
			Collaborator.log("Could not find client configuration factory for RepositoryProvider id: " + providerId);
			return NONE_CLIENT_CONFIG;
		}

		// A ScmConfigurationException from the factory propagates before the caller's put, so
		// nothing is cached and the next lookup for this provider tries again.
		return clientConfigFactory.getClientConfiguration(provider, new NullProgressMonitor());
	}

	/**
	 * Lives as long as this manager; a provider's entry is filled on first use by clientConfigFor
	 * or isSupportedSCM.
	 */
	private final Map<RepositoryProvider, IResourceScmClientConfiguration> providerToClientConfigCache = new HashMap<RepositoryProvider, IResourceScmClientConfiguration>();
	
	private IResourceScmClientConfiguration clientConfigFor(IResource resource) throws ScmConfigurationException
	{
		RepositoryProvider provider = RepositoryProvider.getProvider(resource.getProject());
		// Resources in a project that is not shared with a repository provider use the NONE
		// configuration and never enter the cache.
		if(provider == null)
		{
			return NONE_CLIENT_CONFIG;
		}
		else
		{
			if(!providerToClientConfigCache.containsKey(provider))
			{
				providerToClientConfigCache.put(provider, getClientConfigFor(provider));
			}
			return providerToClientConfigCache.get(provider);
		}
	}

	/**
	 * Returns whether a client configuration is available for the given repository provider.
	 */
	public boolean isSupportedSCM(RepositoryProvider provider) throws ScmConfigurationException
	{
		if(provider == null)
		{
			return true; // in case there is no provider, it's fine
		}
		if(!providerToClientConfigCache.containsKey(provider))
		{
			providerToClientConfigCache.put(provider, getClientConfigFor(provider));
		}
		IResourceScmClientConfiguration clientConfig = providerToClientConfigCache.get(provider);
		// True for any configuration a factory built; false only when the lookup fell back to the
		// NONE sentinel.
		return clientConfig != NONE_CLIENT_CONFIG;
	}
		
	public IScmChangelist getChangelist(String id, IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	public String getDisplayableConfiguration()
	{
		throw new UnsupportedOperationException();
	}

	
	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	public IResourceScmLocalCheckout getLocalCheckout(IFile file, IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			// Configuration failures are rewrapped as ScmCommunicationException so they fit this
			// method's declared exception.
			return clientConfigFor(file).getLocalCheckout(file, monitor);
		}
		catch (ScmConfigurationException e) {
			throw new ScmCommunicationException(e);
		}
	}

	public IScmVersion getVersion(Tuple<String> versionSpec,
			IProgressMonitor monitor) throws ScmCommunicationException
	{
		return null;
	}

	public List<IResourceScmLocalCheckout> getModifiedFiles(IContainer container, IProgressMonitor monitor) throws ScmCommunicationException
	{
		try {
			return clientConfigFor(container).getModifiedFiles(container, monitor);
		}
		catch (ScmConfigurationException e) {
			throw new ScmCommunicationException(e);
		}
	}

	public IScmSystem getScmSystem()
	{
		throw new UnsupportedOperationException("Composite IScmClientConfiguration has multiple IScmSystems");
	}

	public IScmConnectionParameters getServerConfiguration(
			IScmLocalCheckout checkout, IScmVersion version,
			IScmChangelist atomicChange) throws ScmConfigurationException
	{
		throw new UnsupportedOperationException("Composite IScmClientConfiguration has multiple server configuration strings");
	}

	public String getUserName()
	{
		throw new UnsupportedOperationException("Composite IScmClientConfiguration has multiple usernames");
	}

	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// Only configurations already looked up and cached are logged; each gets its own slice of
		// the monitor from the progress iterator.
		LOG.debug("CompositeScmClientConiguration managing " + providerToClientConfigCache.values().size() + " IScmClientConfiguration(s)");
		LOG.debug(providerToClientConfigCache);
		IteratorWithProgress<IResourceScmClientConfiguration> itr = IteratorWithProgress.getIterator(providerToClientConfigCache.values(), "Logging", monitor);
		while(itr.hasNext())
		{
			itr.next().logStatus(itr.getIterationProgressMonitor());
		}
		monitor.done();
	}

	public void setConfiguration(Properties params, boolean forceCurrent) throws ScmConfigurationException
	{
		throw new UnsupportedOperationException("Cannot set configuration on Composite IScmClientConfiguration");
	}
}
