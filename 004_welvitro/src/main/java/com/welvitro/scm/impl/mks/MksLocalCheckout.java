/*
 * Answers the base checkout's load queries for one MKS member from values fixed at construction,
 * so these methods only return stored fields and make no calls to the server.
 */
package com.welvitro.scm.impl.mks;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.impl.common.AbstractScmLocalCheckout;

import java.io.File;

import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

public class MksLocalCheckout extends AbstractScmLocalCheckout {
	private final MksMember member;
	private final MksScmVersion synchedRevision;
	private final boolean checkedOut;

	public MksLocalCheckout(MksClientConfiguration clientConfig, File localPath, MksMember member,
			MksScmVersion synchedRevision, boolean checkedOut) {
		super(clientConfig, localPath);
		this.member = member;
		this.synchedRevision = synchedRevision;
		this.checkedOut = checkedOut;
	}

	@Override
	public MksClientConfiguration getClientConfiguration() {
		// The constructor hands an MksClientConfiguration to the base class, which this cast
		// relies on.
		return (MksClientConfiguration) super.getClientConfiguration();
	}

	@Override
	public String loadDepotPath(IProgressMonitor monitor) {
		return member.getServerPath();
	}

	@Override
	public String loadLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		// Always null; this checkout supplies no local version name.
		return null;
	}

	@Override
	public MksScmVersion loadBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		return synchedRevision;
	}

	@Override
	public IScmCommitInfo.State loadState(IProgressMonitor monitor) throws ScmCommunicationException {
		// A missing synched revision is reported as ADDING; any synched revision gives CONTROLLED.
		return synchedRevision == null ? IScmCommitInfo.State.ADDING : IScmCommitInfo.State.CONTROLLED;
	}

	@Override
	public boolean loadModified(IProgressMonitor monitor) throws ScmCommunicationException {
		// Modification is taken from the checked-out flag alone, without looking at the file
		// contents.
		return checkedOut;
	}

	MksMember getMember() {
		return member;
	}

	@Override
	public String toString()
	{
		return ReflectionToStringBuilder.toString(this, ToStringStyle.MULTI_LINE_STYLE);
	}

}
