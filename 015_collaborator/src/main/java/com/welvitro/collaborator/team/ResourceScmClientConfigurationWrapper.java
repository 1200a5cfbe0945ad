/*
 * Adapts a File-based IScmClientConfiguration to the resource interface. For a file or container
 * it takes the filesystem location, calls the wrapped configuration, and pairs each checkout
 * returned with the workspace IFile it belongs to. Every other method passes straight through to
 * the wrapped configuration.
 */
package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmConnectionParameters;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmConfigurationException;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IPath;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.Path;

public class ResourceScmClientConfigurationWrapper extends ResourceScmClientConfiguration implements IResourceScmClientConfiguration
{
	private final IScmClientConfiguration clientConfig;
	
	public ResourceScmClientConfigurationWrapper(IScmClientConfiguration clientConfig)
	{
		this.clientConfig = clientConfig;
	}
	
	public IScmClientConfiguration getWrappedClientConfig()
	{
		return clientConfig;
	}
	
	public IResourceScmLocalCheckout getLocalCheckout(IFile file,
			IProgressMonitor monitor) throws ScmCommunicationException {
		File path = file.getLocation().toFile();
		IScmLocalCheckout localCheckout = clientConfig.getLocalCheckout(path, monitor);
		// A null checkout from the wrapped configuration stays null instead of being wrapped.
		return localCheckout == null ? null : new ResourceScmLocalCheckoutWrapper(localCheckout, file);
	}
	
	public static List<IResourceScmLocalCheckout> wrapperCheckouts(Collection<IScmLocalCheckout> checkouts, IContainer ancestor)
	{
		// The container's location prefix is stripped by segment count, so each checkout path must
		// lie beneath it. Example: ancestor location /ws/proj has 2 segments; checkout
		// /ws/proj/src/A.java becomes src/A.java, and ancestor.getFile resolves it to the
		// project's src/A.java.
		final int ancestorPathSegments = ancestor.getLocation().segmentCount();
		// The result keeps the iteration order of the input and has exactly one entry per
		// checkout.
		List<IResourceScmLocalCheckout> resourceCheckouts = new ArrayList<IResourceScmLocalCheckout>(checkouts.size());
		for(IScmLocalCheckout checkout : checkouts)
		{
			File path = checkout.getLocalPath();
			IPath relativePath = new Path(path.getAbsolutePath()).removeFirstSegments(ancestorPathSegments);
			IFile file = ancestor.getFile(relativePath);
			resourceCheckouts.add(new ResourceScmLocalCheckoutWrapper(checkout, file));			
		}
		
		return resourceCheckouts;
	}

	public List<IResourceScmLocalCheckout> getModifiedFiles(IContainer container, IProgressMonitor monitor) throws ScmCommunicationException
	{
		File directory = container.getLocation().toFile();
		List<IScmLocalCheckout> checkouts = clientConfig.getModifiedFiles(directory, monitor);
		// A null list from the wrapped configuration is returned as an empty list, so callers
		// never receive null.
		if(checkouts == null)
		{
			return Collections.emptyList();
		}
		return wrapperCheckouts(checkouts, container);
	}

	/**
	 * From here on, each call returns or throws exactly what the wrapped configuration does, with
	 * no conversion to resources.
	 */
	public IScmVersion getVersion(Tuple<String> versionSpec,
			IProgressMonitor monitor) throws ScmCommunicationException {
		return clientConfig.getVersion(versionSpec, monitor);
	}

	public IScmChangelist getChangelist(String id, IProgressMonitor monitor)
			throws ScmCommunicationException {
		return clientConfig.getChangelist(id, monitor);
	}

	public String getDisplayableConfiguration()
	{
		return clientConfig.getDisplayableConfiguration();
	}

	public IScmChangelist[] getLocalChangelists(IProgressMonitor monitor)
			throws ScmCommunicationException {
		return clientConfig.getLocalChangelists(monitor);
	}

	public IScmSystem getScmSystem()
	{
		return clientConfig.getScmSystem();
	}

	public IScmConnectionParameters getServerConfiguration(IScmLocalCheckout checkout,
			IScmVersion version, IScmChangelist atomicChange)
			throws ScmCommunicationException, ScmConfigurationException {
		return clientConfig.getServerConfiguration(checkout, version, atomicChange);
	}

	public String getUserName()
	{
		return clientConfig.getUserName();
	}


	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
	{
		clientConfig.logStatus(monitor);
	}

}
