package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collections.Tuple;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.resources.IContainer;
import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IProject;
import org.eclipse.core.resources.IResource;
import org.eclipse.core.resources.ResourcesPlugin;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.subscribers.Subscriber;
import org.eclipse.team.core.synchronize.FastSyncInfoFilter;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.synchronize.SyncInfoSet;
import org.eclipse.team.core.variants.IResourceVariant;

/**
 * A client configuration using Eclipse Team's SyncInfo infrastructure to get local changes, diffs and revisions. Derived
 * classes need to implement methods dependent on the type of subscriber used to get specific information.
 * A generated SCM Local Checkout will contain a local path and a depot path.
 */
public abstract class SubscriberClientConfiguration extends ResourceScmClientConfiguration implements
    IResourceScmClientConfiguration
{
	private static final Log LOG = LogFactory.getLog(SubscriberClientConfiguration.class);

	protected Subscriber subscriber;

	public SubscriberClientConfiguration(Subscriber subscriber)
	{
		this.subscriber = subscriber;
	}

	/**
	 * File is local and should be ignored for the purposes of communication with Collaborator
	 */
	protected abstract boolean isIgnored(IFile file) throws ScmCommunicationException;

	/**
	 * Returns the depot path to be used for a given IFile
	 * @param file file for which we want a depot path
	 */
	protected abstract String getDisplayPath(IFile file) throws ScmCommunicationException;

    /**
     * Returns the local user name for this config as a default value
     */
    protected String getAuthor()
    {
        // This default is what local checkouts report as their author.
        return getUserName();
    }

    /**
     * Returns the version author based on subscriber properties
     */
    protected abstract String getAuthor(IResourceVariant variant, IProgressMonitor monitor)
            throws ScmCommunicationException;

    /**
     * Returns the version date based on subscriber properties
     */
    protected abstract Date getDate(IResourceVariant variant, IProgressMonitor monitor)
            throws ScmCommunicationException;

    /**
     * Returns the version state based on subscriber properties
     */
    protected abstract IScmCommitInfo.State getState(IResourceVariant variant, IProgressMonitor monitor) throws ScmCommunicationException;

	/**
	 * Returns the revision of the given resource variant
	 */
	public String getRevision(IResourceVariant resourceVariant)
	{
		// This content identifier also becomes the version string of base versions.
		return resourceVariant.getContentIdentifier();
	}

	/**
	 * @see com.welvitro.scm.IScmClientConfiguration#getVersion(com.welvitro.collections.Tuple, org.eclipse.core.runtime.IProgressMonitor)
	 */
	public IScmVersion getVersion(Tuple<String> versionSpec, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		return null;
	}

	public IResourceScmLocalCheckout getLocalCheckout(IFile file, IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		// Ignored files yield null instead of a checkout. getModifiedFiles skips such null
		// results, so its list holds no null entries.
		if (isIgnored(file))
			return null;
		
		SyncInfo syncInfo;
		try
		{
			syncInfo = subscriber.getSyncInfo(file);
		}
		catch (TeamException e)
		{
			throw new ScmCommunicationException("Could not get SyncInfo", e);
		}
		    
		// A missing SyncInfo is reported as a failure, not treated as in sync.
		if (syncInfo == null)
		{
			throw new ScmCommunicationException("Could not get Sync Info for file " + file);
		}
		
		return SyncInfoScmLocalCheckout.createLocal(this, syncInfo, monitor);
	}

	public List<IResourceScmLocalCheckout> getModifiedFiles(IContainer container, IProgressMonitor monitor)
	throws ScmCommunicationException
	{
		// Progress is split into 90 ticks for collecting out-of-sync resources and 10 for building
		// the checkouts.
		monitor.beginTask("Getting modified files", 100);
		
		// translate the workspace root into its open projects
		IResource[] containers;
		// The workspace root becomes its open projects only, so closed projects are skipped. A
		// workspace with no open projects yields an empty array and an empty result.
		if (container.getType() == IResource.ROOT) {
			IProject[] projects = ResourcesPlugin.getWorkspace().getRoot().getProjects();
			List<IProject> openProjects = new ArrayList<IProject>(projects.length);
			for (int i = 0; i < projects.length; i++) {
				if (projects[i].isOpen()) {
					openProjects.add(projects[i]);
				}
			}
			containers = openProjects.toArray(new IResource[openProjects.size()]);
		} else {
			containers = new IResource[] {container};
		}
		
		SyncInfoSet syncInfoSet = new SyncInfoSet();
		subscriber.collectOutOfSync(containers, IResource.DEPTH_INFINITE, syncInfoSet, new SubProgressMonitor(monitor, 90));
		
		// to reject everything that isn't a file
		syncInfoSet.rejectNodes(new FastSyncInfoFilter() {
			public boolean select(SyncInfo info) {
				// Returning true for non-files makes rejectNodes drop folders and projects. The
				// IFile cast below relies on this.
				return info.getLocal().getType() != IResource.FILE;
			}
		});

		// to reject everything that is considered incoming, we have all, like incoming added, incoming deleted, etc. included in this catch-all category
		syncInfoSet.rejectNodes(new FastSyncInfoFilter.SyncInfoDirectionFilter(SyncInfo.INCOMING));
		
		// Only outgoing and conflicting file changes are left here. Conflicts carry the
		// CONFLICTING direction, so the INCOMING filter keeps them.
		SyncInfo[] syncInfos = syncInfoSet.getSyncInfos();
		
		IProgressMonitor checkoutMonitor = new SubProgressMonitor(monitor, 10);
		// Each file gets 100 ticks, so three files give a total of 300.
		checkoutMonitor.beginTask("Getting local checkouts for modified files", 100 * syncInfos.length);
		
		List<IResourceScmLocalCheckout> localCheckouts = new ArrayList<IResourceScmLocalCheckout>(syncInfos.length);
		for (SyncInfo syncInfo : syncInfos)
		{
			IResourceScmLocalCheckout checkout = getLocalCheckout((IFile) syncInfo.getLocal(), new SubProgressMonitor(checkoutMonitor, 100));
			if (checkout != null)
				localCheckouts.add(checkout);
		}
		
		return localCheckouts;
	}
	
	@Override
	public void logStatus(IProgressMonitor monitor) throws ScmCommunicationException
	{
		// This logs only the subscriber's string form, at debug level.
		LOG.debug(subscriber);
	}
}
