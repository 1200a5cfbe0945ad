/*
 * Presents an existing version as a local checkout by delegating the depot path, version name and
 * commit state to the inherited wrapper methods and reading local content from disk through
 * ScmUtils. Subclasses supply the base version and the locally-modified check.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractLocalCheckoutVersion extends ScmVersionWrapper implements IScmLocalCheckout {

	public AbstractLocalCheckoutVersion(IScmVersion localVersion) {
		super(localVersion);
	}

	public String getDepotPath(IProgressMonitor monitor)
			throws ScmCommunicationException {
		return super.getDepotPath();
	}
	
	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		return ScmUtils.getFileContent(getLocalPath(), maxContentSize, monitor);
	}
	
	public String getLocalVersionName(IProgressMonitor monitor)
			throws ScmCommunicationException {
		// The monitor is unused here because the name comes from the inherited getVersion.
		return super.getVersion();
	}

	public abstract IScmVersion getBaseVersion(IProgressMonitor monitor)
			throws ScmCommunicationException;

	public IScmCommitInfo.State getState(IProgressMonitor monitor)
			throws ScmCommunicationException {
		// The state needs the full commit info, so this can load that info through getCommitInfo.
		return super.getCommitInfo(monitor).getState();
	}

	public abstract boolean isLocallyModified(IProgressMonitor monitor)
			throws ScmCommunicationException;
	
	/**
	 * Always true, unlike AbstractScmVersion, which reports false.
	 */
	public boolean isLocalVersion() {
		return true;
	}
	
}
