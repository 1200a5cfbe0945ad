/*
 * Wraps another path state so that it always reports ADDING and never an addition with history,
 * even when the wrapped path was copied.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An unversioned path that is added automatically: reported as ADDING, otherwise like the path
 * it wraps.
 */
public class AddingPathState implements IPathState {
	/**
	 * The wrapped state: the URL, kind and info are read from it unchanged, so only the reported
	 * state differs.
	 */
	private final IPathState delegate;

	public AddingPathState(IPathState delegate) {
		this.delegate = delegate;
	}

	public String getRelativeUrl() {
		return delegate.getRelativeUrl();
	}

	public IScmCommitInfo.State getState() {
		return IScmCommitInfo.State.ADDING;
	}

	public boolean isAdditionWithHistory() {
		return false;
	}

	public NodeKind getKind() {
		return delegate.getKind();
	}

	public Info getInfo(SubversionClientConfiguration clientConfig, IProgressMonitor monitor) throws ScmCommunicationException {
		return delegate.getInfo(clientConfig, monitor);
	}
}
