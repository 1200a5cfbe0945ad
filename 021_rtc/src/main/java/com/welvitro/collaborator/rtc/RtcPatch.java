/*
 * Represents one RTC change set as an atomic changelist. Its id is the change set's UUID, its
 * commit info comes from the change set and its contributor, and its file versions are whatever
 * callers have added. The commit info is built anew on each call, and both the ordering and
 * toString are derived from it.
 */
package com.welvitro.collaborator.rtc;

import com.ibm.team.repository.common.IContributor;
import com.ibm.team.scm.common.IChangeSet;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/** A change set chosen in the RTC client, with the versions of its files. */
public class RtcPatch implements IScmChangelist
{
	private final RtcClientConfiguration config;
	private final IChangeSet changeSet;
	private final IContributor modifiedBy;
	/**
	 * Filled only through add, and getVersions returns this same list rather than a copy.
	 */
	private final List<IScmVersion> versions = new ArrayList<IScmVersion>();

	public RtcPatch(RtcClientConfiguration config, IChangeSet changeSet, IContributor modifiedBy)
	{
		this.config = config;
		this.changeSet = changeSet;
		this.modifiedBy = modifiedBy;
	}

	public void add(List<IScmVersion> fileVersions)
	{
		versions.addAll(fileVersions);
	}

	public RtcClientConfiguration getClientConfiguration()
	{
		return config;
	}

	public String getId()
	{
		return changeSet.getItemId().getUuidValue();
	}

	public ScmCommitInfoSimple getCommitInfo()
	{
		ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
		// A null contributor gives a null author.
		commitInfo.setAuthor(modifiedBy == null ? null : modifiedBy.getUserId());
		// An empty or null comment becomes <No Comment>, which toString then returns as well.
		commitInfo.setComment(StringUtils.defaultIfEmpty(changeSet.getComment(), "<No Comment>"));
		commitInfo.setDate(changeSet.getLastChangeDate());
		commitInfo.setAtomicTransactionId(getId());
		return commitInfo;
	}

	public boolean isAtomic()
	{
		return true;
	}

	public boolean isPending()
	{
		// A change set that can still be modified counts as pending.
		return !changeSet.isImmutable();
	}

	public void checkAccessPermission(String userName, IProgressMonitor monitor)
	{
	}

	public List<IScmVersion> getVersions(IProgressMonitor monitor)
	{
		return versions;
	}

	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor)
	{
		return null;
	}

	public List<String> getChangelistLog()
	{
		return Collections.emptyList();
	}

	public int compareTo(Object o)
	{
		// Orders by last change date, oldest first. The other object must be an IScmChangelist,
		// and both dates must be non-null.
		return getCommitInfo().getDate().compareTo(((IScmChangelist) o).getCommitInfo().getDate());
	}

	@Override
	public String toString()
	{
		return getCommitInfo().getComment();
	}
}
