package com.welvitro.scm.impl.clearcase;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.impl.common.AbstractLocalCheckoutVersion;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A ClearCase file in the view. A checked-out file is modified and based on the predecessor of its
 * checked-out version; any other file is based on the version the view selects.
 */
public class ClearCaseLocalCheckout extends AbstractLocalCheckoutVersion {
	private final ClearCaseScmVersion localVersion;

	public ClearCaseLocalCheckout(ClearCaseScmVersion localVersion) {
		super(localVersion);
		this.localVersion = localVersion;
	}

	@Override
	public ClearCaseClientConfiguration getClientConfiguration() {
		return localVersion.getClientConfiguration();
	}

	@Override
	public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		if (!localVersion.isCheckedOut()) {
			return localVersion;
		}
		String predecessor = localVersion.getCommitInfo(monitor).getPredecessorVersion();
		return StringUtils.isEmpty(predecessor) ? null : localVersion.getScmVersion(predecessor);
	}

	/**
	 * The latest version of this file on the named branch, to diff against instead of the
	 * predecessor; null when the file has no such branch.
	 */
	public IScmVersion getBranchPredecessor(String branchName, IProgressMonitor monitor) throws ScmCommunicationException {
		String version = ClearCaseCommandFind.findLatest(getClientConfiguration(), getLocalPath(), ".../" + branchName + "/LATEST", monitor);
		return StringUtils.isEmpty(version) ? null : localVersion.getScmVersion(version);
	}

	@Override
	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
		return localVersion.isCheckedOut();
	}
}
