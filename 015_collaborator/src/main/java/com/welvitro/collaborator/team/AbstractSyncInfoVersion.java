/*
 * Presents one revision of a synchronized resource as SCM commit info, so the object returns
 * itself from getCommitInfo. The revision's bytes are fetched lazily through an IStorageAccessor
 * only when getContent is called. Author, date and state are fixed at construction, while the
 * comment is always empty and the atomic transaction id is always null.
 */
package com.welvitro.collaborator.team;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.collaborator.Collaborator;
import com.welvitro.progress.IOUtilsWithProgress;
import com.welvitro.scm.IScmCommitInfo;

import java.io.IOException;
import java.io.InputStream;
import java.util.Date;

import org.eclipse.core.resources.IStorage;
import org.eclipse.core.runtime.CoreException;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.eclipse.team.core.synchronize.SyncInfo;

public abstract class AbstractSyncInfoVersion implements IScmCommitInfo
{
	/**
	 * Lets each implementation decide how to obtain the revision's storage; the 90-tick
	 * sub-monitor passed in lets that lookup report its own progress.
	 */
	protected interface IStorageAccessor
	{
		IStorage getStorage(IProgressMonitor monitor) throws ScmCommunicationException;
	}
	
	final SyncInfo syncInfo;
	final String serverPath;
	final String version;
	final IStorageAccessor storageAccessor;
	final String author;
	final Date date;
	final State state;
	
	public AbstractSyncInfoVersion(SyncInfo syncInfo, String serverPath, String version, IStorageAccessor storageAccessor, String author, Date date, State state)
	{
		this.syncInfo = syncInfo;
		this.serverPath = serverPath;
		this.version = version;
		this.storageAccessor = storageAccessor;
		this.author = author;
		this.date = date;
		this.state = state;
	}
	
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return this;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException
	{
		monitor.beginTask("Extracting revision contents", 100);
		final byte[] contents;
		// A deleted revision has no content, so a zero-length array is returned without touching
		// the storage accessor, and all 100 ticks are marked at once.
		if(getState() == State.DELETING)
		{
			contents = new byte[0];
			monitor.worked(100);
		}
		else
		{
			InputStream stream = null;
			try
			{
				// Progress is split 90/10 out of 100 ticks: obtaining the storage gets 90, copying
				// the stream into bytes gets 10.
				IStorage storage = storageAccessor.getStorage(new SubProgressMonitor(monitor, 90));
		
				stream = storage.getContents();
				contents = IOUtilsWithProgress.toByteArray(stream, new SubProgressMonitor(monitor, 10));
			}
			catch (CoreException e)
			{
				Collaborator.log(e);
				throw new ScmCommunicationException(e);
			}
			catch (IOException e)
			{
				Collaborator.log(e);
				throw new ScmCommunicationException(e);
			}
			finally
			{
				// The stream stays null if getStorage or getContents threw; a failed close is only
				// logged, so it cannot replace the returned bytes or the exception already thrown.
				if(stream != null)
				{
					try {
						stream.close();
					}
					catch (IOException e)
					{
						Collaborator.log(e);		
					}
				}
			}			
		}
		monitor.done();
		return contents;
	}

	public String getAtomicTransactionId()
	{
		return null;
	}

	public String getAuthor()
	{
		return author;
	}

	public String getComment()
	{
		return "";
	}

	public Date getDate()
	{
		return date;
	}

	public State getState()
	{
		return state;
	}
	
}
