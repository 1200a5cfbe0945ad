/*
 * Forwards each IScmLocalCheckout method, and toString, to the delegate with the same arguments,
 * and returns its result and exceptions unchanged. A subclass overrides only what it alters, as
 * ScmRevertedLocalCheckout does for the state and the modified flag.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An IScmLocalCheckout that passes every call to the wrapped checkout; subclasses change what they
 * need.
 */
public class ScmLocalCheckoutWrapper implements IScmLocalCheckout {
	/**
	 * Protected so subclasses can reach the wrapped checkout. It must be non-null, since every
	 * method dereferences it.
	 */
	protected final IScmLocalCheckout delegate;

	public ScmLocalCheckoutWrapper(IScmLocalCheckout delegate) {
		this.delegate = delegate;
	}

	public IScmClientConfiguration getClientConfiguration() {
		return delegate.getClientConfiguration();
	}

	public File getLocalPath() {
		return delegate.getLocalPath();
	}

	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// The size limit is applied by the delegate, not here.
		return delegate.getLocalContent(maxContentSize, monitor);
	}

	public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
		return delegate.getDepotPath(monitor);
	}

	public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		return delegate.getLocalVersionName(monitor);
	}

	public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		// An override of getState should usually agree with this base version; here it comes
		// straight from the delegate.
		return delegate.getBaseVersion(monitor);
	}

	public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
		return delegate.getState(monitor);
	}

	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
		return delegate.isLocallyModified(monitor);
	}

	@Override
	public String toString() {
		// A wrapped checkout prints like the one it wraps; for a ScmLocalCheckoutFile that is the
		// local path.
		return delegate.toString();
	}
}
