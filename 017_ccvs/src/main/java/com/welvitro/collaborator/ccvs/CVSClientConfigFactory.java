/*
 * Maps an Eclipse CVS repository provider to a client configuration for that provider's remote
 * repository location. The first request for a location creates a CVSProviderClientConfiguration,
 * and later requests for an equal location return that same instance. The cache is a static map,
 * so every factory instance shares it.
 */
package com.welvitro.collaborator.ccvs;

import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.collaborator.team.scm.IResourceScmClientConfigurationFactory;
import com.welvitro.scm.ScmConfigurationException;

import java.util.HashMap;
import java.util.Map;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;
import org.eclipse.team.internal.ccvs.core.CVSException;
import org.eclipse.team.internal.ccvs.core.CVSTeamProvider;
import org.eclipse.team.internal.ccvs.core.ICVSRepositoryLocation;

public class CVSClientConfigFactory implements IResourceScmClientConfigurationFactory {
	
	/**
	 * Raw map from ICVSRepositoryLocation to CVSProviderClientConfiguration, matched by the
	 * location's equals and hashCode; nothing here ever removes an entry.
	 */
	static Map remoteLocationToClientConfigCache = new HashMap();
	
	public IResourceScmClientConfiguration getClientConfiguration(RepositoryProvider repositoryProvider, IProgressMonitor monitor) throws ScmConfigurationException {
		ICVSRepositoryLocation remoteLocation;
		try {
			// The provider must be a CVSTeamProvider; any other provider fails this cast with a
			// ClassCastException, which is not wrapped.
			remoteLocation = ((CVSTeamProvider)repositoryProvider).getRemoteLocation();
		} catch (CVSException e) {
			throw new ScmConfigurationException("Could not create CVS client configuration", e);
		}
		// Lazy creation: only the first call for a given location builds a configuration.
		if (!remoteLocationToClientConfigCache.containsKey(remoteLocation)) {
			remoteLocationToClientConfigCache.put(remoteLocation, new CVSProviderClientConfiguration(remoteLocation));
		}
		return (CVSProviderClientConfiguration)remoteLocationToClientConfigCache.get(remoteLocation);
	}

}
