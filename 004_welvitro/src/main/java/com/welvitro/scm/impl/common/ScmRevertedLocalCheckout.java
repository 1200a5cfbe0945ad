package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file that was modified before and has since been reverted: it is reported in the REVERTED
 * state and as modified, so that the review records the revert.
 */
public class ScmRevertedLocalCheckout extends ScmLocalCheckoutWrapper {

	public ScmRevertedLocalCheckout(IScmLocalCheckout delegate) {
		super(delegate);
	}

	@Override
	public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
		return IScmCommitInfo.State.REVERTED;
	}

	@Override
	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
		return true;
	}
}
