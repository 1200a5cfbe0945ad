/*
 * Obtains the resource client configuration for an Eclipse team repository provider, reporting
 * progress and raising a configuration exception on failure.
 */
package com.welvitro.collaborator.team.scm;

import com.welvitro.collaborator.team.IResourceScmClientConfiguration;
import com.welvitro.scm.ScmConfigurationException;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.RepositoryProvider;

public interface IResourceScmClientConfigurationFactory
{
    IResourceScmClientConfiguration getClientConfiguration( RepositoryProvider provider, IProgressMonitor monitor )
        throws ScmConfigurationException;
}
