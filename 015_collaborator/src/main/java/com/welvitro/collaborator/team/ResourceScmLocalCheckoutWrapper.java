/*
 * Adapts a plain IScmLocalCheckout into an IResourceScmLocalCheckout by pairing it with a
 * workspace IFile. Every SCM query is passed unchanged to the wrapped checkout, along with its
 * monitor and any ScmCommunicationException. Only getLocalResource is answered from the paired
 * file. The two are never checked against each other, so the caller must pass a file that matches
 * the checkout's local path.
 */
package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.io.File;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Wrapper class for IScmLocalCheckout to make it implement both IScmLocalCheckout and
 * IResourceScmLocalCheckout.
 */
public class ResourceScmLocalCheckoutWrapper implements IResourceScmLocalCheckout
{
	private IScmLocalCheckout localCheckout;
	private IFile file;
	
	/**
	 * Neither argument is checked for null; a null localCheckout shows up only when one of the
	 * forwarding methods is called.
	 */
	public ResourceScmLocalCheckoutWrapper(IScmLocalCheckout localCheckout, IFile file)
	{
		this.localCheckout = localCheckout;
		this.file = file;
	}
	
	public IFile getLocalResource()
	{
		return file;
	}

	public IScmClientConfiguration getClientConfiguration()
	{
		return localCheckout.getClientConfiguration();
	}

	public File getLocalPath()
	{
		return localCheckout.getLocalPath();
	}

	public String getDepotPath(IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return localCheckout.getDepotPath(monitor);
	}

	public boolean isLocallyModified(IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return localCheckout.isLocallyModified(monitor);
	}

	public IScmVersion getBaseVersion(IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return localCheckout.getBaseVersion(monitor);
	}

	public String getLocalVersionName(IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return localCheckout.getLocalVersionName(monitor);
	}

	public IScmCommitInfo.State getState(IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return localCheckout.getState(monitor);
	}

	/**
	 * maxContentSize is passed through unchanged, so how it limits the returned bytes is decided
	 * by the wrapped checkout.
	 */
	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return localCheckout.getLocalContent(maxContentSize, monitor);
	}
	
}
