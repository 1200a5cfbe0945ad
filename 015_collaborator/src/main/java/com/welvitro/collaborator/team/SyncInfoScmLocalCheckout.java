/*
 * Builds the local side of a workspace file's change from an Eclipse Team SyncInfo.
 * SubscriberClientConfiguration.getLocalCheckout calls createLocal. It takes the depot path from
 * the configuration's getDisplayPath and maps the sync kind to a commit state. The version is the
 * local content identifier, the author is the configuration's default user and the date is the
 * current time. Later queries read the sync info held by the superclass, and getBaseVersion builds
 * a SyncInfoScmVersion for the base revision on demand.
 */
package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.Date;

import org.eclipse.core.resources.IFile;
import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.team.core.synchronize.SyncInfo;

public class SyncInfoScmLocalCheckout extends AbstractSyncInfoVersion implements IResourceScmLocalCheckout
{
	private final SubscriberClientConfiguration clientConfig;
	
	private SyncInfoScmLocalCheckout(
			SubscriberClientConfiguration clientConfig,
			SyncInfo syncInfo, 
			String serverPath, 
			String version, 
			IStorageAccessor storageAccessor, 
			String author,
			Date date,
			IScmCommitInfo.State state)
	{
		super(syncInfo, serverPath, version, storageAccessor, author, date, state);
		this.clientConfig = clientConfig;
	}
	
	static public SyncInfoScmLocalCheckout createLocal(
			final SubscriberClientConfiguration clientConfig, 
			final SyncInfo syncInfo, 
			IProgressMonitor monitor)
			throws ScmCommunicationException
	{
		
		// The cast requires the sync info to describe a file; getModifiedFiles rejects non-file
		// nodes before it reaches here.
		final String serverPath 		= clientConfig.getDisplayPath((IFile) syncInfo.getLocal());
		
		IScmCommitInfo.State state;
		// Incoming changes are remote edits, so they count as CONTROLLED; conflicting kinds are
		// not equal to INCOMING and go through the switch. For example, an incoming addition gives
		// CONTROLLED, while an outgoing addition gives ADDING.
		if (SyncInfo.getDirection(syncInfo.getKind()) == SyncInfo.INCOMING)
		{
			state = IScmCommitInfo.State.CONTROLLED;
		}
		else
		{
			switch (SyncInfo.getChange(syncInfo.getKind()))
			{
				case SyncInfo.IN_SYNC:
					state = IScmCommitInfo.State.CONTROLLED;
					break;
				case SyncInfo.ADDITION:
					state = IScmCommitInfo.State.ADDING;
					break;
				case SyncInfo.DELETION:
					state = IScmCommitInfo.State.DELETING;
					break;
				case SyncInfo.CHANGE:
					state = IScmCommitInfo.State.INTEGRATING;
					break;
				default:
					// getChange masks the kind to two bits, and all four of their values are
					// handled above, so kinds built by SyncInfo do not reach this branch.
					throw new RuntimeException("Unrecognized change kind");
			}
		}
		
		// the local storage is the workspace file itself
		final IStorageAccessor localStorageAccessor = new IStorageAccessor()
        {
        	// The monitor is ignored; the storage is the workspace file itself, so reading it
        	// gives the current local contents.
        	public IStorage getStorage(IProgressMonitor monitor) 
        	{
        		return (IFile) syncInfo.getLocal();
            }
        };

		// The date is the moment this object is created, not a commit time.
		return new SyncInfoScmLocalCheckout(clientConfig, syncInfo, serverPath, syncInfo.getLocalContentIdentifier(), localStorageAccessor, clientConfig.getAuthor(), new Date(), state);
	}
    
    @Override
    public SubscriberClientConfiguration getClientConfiguration()
    {
        return clientConfig;
    }

    @Override
    public File getLocalPath()
    {
        // Requires the file to have a local file system location, because IResource.getLocation
        // returns null otherwise.
        return getLocalResource().getLocation().toFile();
    }

    @Override
    public String getDepotPath(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        return serverPath;
    }
    
    @Override
    public IFile getLocalResource()
    {
        return (IFile)syncInfo.getLocal();
    }

    @Override
    public boolean isLocallyModified(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        // Returns true exactly when createLocal chose ADDING, DELETING or INTEGRATING. Incoming
        // kinds and in-sync kinds both give false.
        return (SyncInfo.getDirection(syncInfo.getKind()) != SyncInfo.INCOMING && SyncInfo.getChange(syncInfo.getKind()) != SyncInfo.IN_SYNC );
    }

    @Override
    public IScmVersion getBaseVersion(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        IScmVersion baseVersion = null;
        // When the subscriber knows no base variant, null is returned.
        if (syncInfo.getBase() != null)
        {
            // No result is cached; each call queries the configuration's author, date and state
            // hooks again.
            baseVersion = SyncInfoScmVersion.createBase(getClientConfiguration(), syncInfo, monitor);
        }
        return baseVersion;
    }

    @Override
    public String getLocalVersionName(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        return version;
    }

    @Override
    public IScmCommitInfo.State getState(IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        return getState();
    }

    @Override
    public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor)
            throws ScmCommunicationException
    {
        // Content is read from disk through getLocalPath, not through the IFile storage accessor.
        return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor); 
    }
}
