/*
 * A Perforce changelist whose identity is its string id and whose ordering is its numeric change
 * id. Its versions and local checkouts come from the setters or, lazily, from
 * initializeContentCallback. That callback is guarded by a three-state flag so it runs until it
 * succeeds once. checkAccessPermission first checks the author, then requires a pending changelist
 * to appear among the client configuration's local changelists. commit submits through that
 * configuration's client.
 */
package com.welvitro.scm.impl.perforce;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.progress.ISBRunnableWithProgress;
import com.welvitro.scm.IScmChangeWithCommitSupport;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.CompareUtils;
import com.welvitro.util.NumberUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.lang.reflect.InvocationTargetException;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.builder.HashCodeBuilder;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class PerforceChangelist implements IScmChangeWithCommitSupport
{
	private final static Log log = LogFactory.getLog(PerforceChangelist.class);

	/**
	 * Must be set before commit, and before checkAccessPermission on a pending changelist, because
	 * both dereference it.
	 */
	private PerforceClientConfiguration clientConfig;
	private String client;
	private String id;
	private IScmCommitInfo info;
	private boolean pending;
	private List<IScmVersion> versions;
	private List<IScmLocalCheckout> localCheckouts;

	public PerforceClientConfiguration getClientConfiguration()
	{
		return clientConfig;
	}

	public void setClientConfiguration(PerforceClientConfiguration clientConfig)
	{
		this.clientConfig = clientConfig;
	}

	@Override
	public int compareTo(Object obj)
	{
		// Compares the numeric ids from getChangeId. An argument that is not a PerforceChangelist
		// fails the cast.
		return CompareUtils.compare(getChangeId(), ((PerforceChangelist)obj).getChangeId());
	}

	@Override
	public boolean equals(Object obj)
	{
		// Equality and hashCode both use the string id, so they agree with each other. Two
		// changelists with null ids are equal.
		return obj instanceof PerforceChangelist && ObjectUtils.equals(this.getId(), ((PerforceChangelist)obj).getId());
	}

	@Override
	public int hashCode()
	{
		return new HashCodeBuilder().append(getId()).toHashCode();
	}

	@Override
	public boolean isAtomic()
	{
		return true;
	}

	@Override
	public boolean isPending()
	{
		return pending;
	}

	@Override
	public IScmCommitInfo getCommitInfo()
	{
		return info;
	}

	public void setCommitInfo(IScmCommitInfo info) {
		this.info = info;
	}	

	public void setPending(boolean pending)
	{
		this.pending = pending;
	}

	public int getChangeId()
	{
		// Passes 0 as the default value to parseInteger for this string id.
		return NumberUtils.parseInteger(this.getId(), 0);
	}

	public void setChangeId(int changeId)
	{
		// Stores the decimal text, so 42 becomes "42".
		setId(String.valueOf(changeId));
	}

	@Override
	public String getId()
	{
		return id;
	}

	public void setId(String changeId)
	{
		this.id = changeId;
	}

	public String getClient()
	{
		return client;
	}

	public void setClient(String client)
	{
		this.client = client;
	}

	/**
	 * Uses three progress units: the author check, the fetch of local changelists, and either the
	 * checkout lookup or completion. A submitted changelist skips both pending checks. A pending
	 * changelist with a null local list also skips the membership check.
	 */
	@Override
	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmCommunicationException, ScmAccessControlException 
	{
		String changelistName = PerforceSystem.INSTANCE.formatChangelist(getId());
		monitor.beginTask("Checking access to changelist " + changelistName, 3);
		ScmUtils.verifyChangelistAuthor(this, user);
		monitor.worked(1);
		if (isPending())
		{
			IScmChangelist[] pendingChangelists = getClientConfiguration().getLocalChangelists(new SubProgressMonitor(monitor, 1));
			if (pendingChangelists != null)
			{
				boolean foundInLocalList = false;
				for (IScmChangelist pendingChangelist : pendingChangelists)
					if (pendingChangelist.getId().equals(getId()))
					{
						foundInLocalList = true;
						break;
					}
				// Take pending id "12" when the local list holds only "10" and "11". If its
				// checkouts are an empty list, the error is "contains no files". Otherwise,
				// including a null list, the error names the current configuration.
				if (!foundInLocalList)
				{
	                List<IScmLocalCheckout> localCheckouts = getLocalCheckouts(new SubProgressMonitor(monitor, 1));
	                if (localCheckouts != null && localCheckouts.size() == 0)
	                {
    					String errMsg = "Changelist " + changelistName + " contains no files.";
    					throw new ScmAccessControlException(errMsg);
	                }
					String errMsg = "Pending changelist " + changelistName + " belongs to a different configuration; current configuration is: " + getClientConfiguration().getDisplayableConfiguration();
					throw new ScmAccessControlException(errMsg);
				}
				monitor.worked(1);
			}
			else
			{
				monitor.worked(1);
			}
		}
		else
		{
			monitor.worked(2);
		}
		monitor.done();
	}

	@Override
	public List<IScmVersion> getVersions(IProgressMonitor monitor)
	{
		// May return null if no callback or setter supplied the versions, or if the callback
		// failed.
		monitor.beginTask("Getting revisions", 1);
		initializeContent(new SubProgressMonitor(monitor, 1));
		monitor.done();
		return versions;
	}

	public void setVersions(List<IScmVersion> versions)
	{
		this.versions = versions;
	}

	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor)
	{
		monitor.beginTask("Getting local checkouts", 1);
		initializeContent(new SubProgressMonitor(monitor, 1));
		monitor.done();
		return localCheckouts;
	}

	public void setLocalCheckouts(List<IScmLocalCheckout> localCheckouts)
	{
		this.localCheckouts = localCheckouts;
	}
	
	/**
	 * Runs the callback until it succeeds once. When the callback fails, the failure is logged and
	 * the state returns to UNINITIALIZED so the next access retries; meanwhile the fields keep
	 * whatever the setters left, possibly null.
	 */
	private synchronized void initializeContent(IProgressMonitor monitor) {
		// Synchronized, so concurrent callers never run the callback twice. A call made from
		// inside the callback on the same thread sees INITIALIZING and returns at once instead of
		// recursing.
		if (initializeContentCallback != null && updateState == CONTENT_STATE_UNINITIALIZED) {
			updateState = CONTENT_STATE_INITIALIZING;
			try {
				initializeContentCallback.run(monitor);
				updateState = CONTENT_STATE_INITIALIZED;
			} catch (InvocationTargetException e) {
				log.error(e);
				updateState = CONTENT_STATE_UNINITIALIZED;
			} catch (InterruptedException e) {
				log.error(e);
				updateState = CONTENT_STATE_UNINITIALIZED;
				// Restores the interrupt flag cleared by the exception, so callers up the stack
				// can still see it.
				Thread.currentThread().interrupt();
			}
		}
	}
	
	@Override
	public synchronized void commit(String comment, IProgressMonitor monitor, boolean superAccess) throws ScmCommunicationException
	{
		// only the changelist is submitted; comment and superAccess are not used
		getClientConfiguration().client.submit(getChangeId(), monitor);
	}
	
	@Override
	public List<String> getChangelistLog() {
		// Always an empty, immutable list. No log entries are kept for a Perforce changelist.
		return Collections.emptyList();
	}

	/**
	 * Callback to call to read the real content of a changelist.
	 */
	protected ISBRunnableWithProgress initializeContentCallback = null;

	/**
	 * Moves from UNINITIALIZED to INITIALIZING to INITIALIZED, and falls back to UNINITIALIZED
	 * when the callback fails.
	 */
	private int updateState = CONTENT_STATE_UNINITIALIZED;// see constants below

	private static final int CONTENT_STATE_UNINITIALIZED = 0;
	private static final int CONTENT_STATE_INITIALIZING = 1;
	private static final int CONTENT_STATE_INITIALIZED = 2;
}
