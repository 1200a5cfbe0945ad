/*
 * Adapts Subclipse history log entries to IScmChangelist. getAdapter accepts only an ILogEntry and
 * only a type listed in ADAPTER_LIST. It then builds a Subversion client configuration for the
 * entry's repository through SubclipseClientConfigFactory and asks that configuration for the
 * changelist of the entry's revision. A failure in either step is logged and yields null rather
 * than an exception.
 */
package com.welvitro.collaborator.ui.subclipse;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.collaborator.team.ResourceScmClientConfigurationWrapper;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.impl.subversion.SubversionClientConfiguration;
import org.apache.commons.lang3.ArrayUtils;

import java.util.Arrays;

import org.eclipse.core.runtime.IAdapterFactory;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.tigris.subversion.subclipse.core.history.ILogEntry;

public class RevisionAdapterFactory implements IAdapterFactory
{
	public Object getAdapter(Object adaptableObject, Class adapterType)
	{
		// Wrong input throws instead of returning null, so callers learn about a bad adapter
		// registration at once.
		if (!(adaptableObject instanceof ILogEntry))
			throw new RuntimeException("Should only be asked for adapters to ILogEntry");
		ILogEntry revision = (ILogEntry)adaptableObject;
		if (!ArrayUtils.contains(ADAPTER_LIST, adapterType))
			throw new RuntimeException("Should only be asked for " + Arrays.asList(ADAPTER_LIST));
		if (adapterType == IScmChangelist.class)
		{
			SubversionClientConfiguration clientConfig;
			try
			{
				// The cast holds because the static factory method builds a
				// ResourceScmClientConfigurationWrapper.
				ResourceScmClientConfigurationWrapper wrapperClientConfig = (ResourceScmClientConfigurationWrapper)SubclipseClientConfigFactory.getClientConfiguration(revision.getResource().getRepository(), new NullProgressMonitor());
				clientConfig = (SubversionClientConfiguration)wrapperClientConfig.getWrappedClientConfig();
			}
			catch (ScmConfigurationException e)
			{
				Collaborator.log("Could not get IScmChangelist for Revision " + revision, e);
				return null;
			}
			try
			{
				// The revision is passed as its string form, the key the Subversion configuration
				// looks changelists up by.
				return clientConfig.getChangelist(revision.getRevision().toString(), new NullProgressMonitor());
			}
			catch (ScmCommunicationException e)
			{
				Collaborator.log("Could not get IScmChangelist for Revision " + revision, e);
				return null;
			}
		}
		else
		{
			// Reachable only if ADAPTER_LIST gains a type that has no branch above.
			throw new RuntimeException("Unexpected adapterType");
		}
	}

	/**
	 * Both the check in getAdapter and getAdapterList read this array, so a type added here also
	 * needs its own branch in getAdapter.
	 */
	final static Class[] ADAPTER_LIST = new Class[] { IScmChangelist.class };
	public Class[] getAdapterList()
	{
		return ADAPTER_LIST;
	}
}
