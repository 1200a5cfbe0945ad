/*
 * Represents the base revision of a workspace file taken from a SyncInfo. createBase gets author,
 * date and state from the abstract hooks of SubscriberClientConfiguration, and the revision from
 * the variant's content identifier. Base content is fetched only when the storage accessor is
 * asked for it. The version reports no local path and is not a local version, and its history
 * holds only itself.
 */
package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.io.File;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.team.core.TeamException;
import org.eclipse.team.core.synchronize.SyncInfo;
import org.eclipse.team.core.variants.IResourceVariant;

public class SyncInfoScmVersion extends AbstractSyncInfoVersion implements IScmVersion
{
    final SubscriberClientConfiguration clientConfig;
    
    public SyncInfoScmVersion(
    		final SubscriberClientConfiguration clientConfig,
            final SyncInfo syncInfo,
            final String serverPath,
            final String version,
            final IStorageAccessor storageAccessor,
            final String author,
            final Date date,
            final IScmCommitInfo.State state)
    {
    	super(syncInfo, serverPath, version, storageAccessor, author, date, state);
    	this.clientConfig = clientConfig;
    }
    
    /**
     * The caller must ensure syncInfo.getBase() is non-null;
     * SyncInfoScmLocalCheckout.getBaseVersion checks this first. Otherwise the configuration hooks
     * receive a null variant.
     */
    static SyncInfoScmVersion createBase(final SubscriberClientConfiguration clientConfig,
    		final SyncInfo syncInfo,
    		IProgressMonitor monitor) throws ScmCommunicationException
    {
        // Uses the same getDisplayPath call as the local checkout, so the base and local sides
        // report the same depot path.
        final String serverPath                 = clientConfig.getDisplayPath((IFile) syncInfo.getLocal());
        final IStorageAccessor baseStorageAccessor = new IStorageAccessor()
        {
        	public IStorage getStorage(IProgressMonitor monitor) throws ScmCommunicationException 
        	{
        		try {
					// The base is fetched on each getStorage call, and a TeamException is wrapped
					// with the depot path in its message.
					return syncInfo.getBase().getStorage(monitor);
				} catch (TeamException e) {
					throw new ScmCommunicationException("Could not get base content of " + serverPath, e);
				}
            }
        };

    	// The 100 units are split 33+33+33 across the three hooks that take a monitor; getRevision
    	// needs none, and done() closes the task.
    	monitor.beginTask("Loading information about base revision", 100);
        final IResourceVariant base = syncInfo.getBase();
        final String baseAuthor = clientConfig.getAuthor(base, new SubProgressMonitor(monitor, 33));
        final Date baseDate = clientConfig.getDate(base, new SubProgressMonitor(monitor, 33));
        final String baseRevision = clientConfig.getRevision(base);
        final IScmCommitInfo.State baseState = clientConfig.getState(base, new SubProgressMonitor(monitor, 33));
        monitor.done();

        // The base revision becomes the version, so getVersion and getFullyQualifiedVersion both
        // return it.
        return new SyncInfoScmVersion(clientConfig, syncInfo, serverPath, baseRevision, baseStorageAccessor, 
        		baseAuthor, baseDate, baseState);
    }

    @Override
    public SubscriberClientConfiguration getClientConfiguration()
    {
        return clientConfig;
    }

    public String getDepotPath()
    {
        return serverPath;
    }

    public String getFullyQualifiedVersion()
    {
        return version;
    }

    public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        // numVersions is ignored; even a request for 0 versions returns this single version.
        return Collections.<IScmVersion>singletonList(this);
    }

    public File getLocalPath()
    {
        // A base revision has no file on disk, so callers must handle a null path.
        return null;
    }

    public String getVersion()
    {
        return version;
    }

    public boolean isLocalVersion()
    {
        return false;
    }
}
