/*
 * Forwards each IScmVersion method, and toString, to the inner version unchanged. A subclass
 * overrides just the calls whose answers it changes, and every other call reports what the inner
 * version reports.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import java.io.File;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * An IScmVersion that passes every call to the wrapped version; subclasses change what they need.
 */
public class ScmVersionWrapper implements IScmVersion {
	/**
	 * Protected for subclasses; it must be non-null, since every method dereferences it.
	 */
	protected final IScmVersion inner;

	public ScmVersionWrapper(IScmVersion inner) {
		this.inner = inner;
	}

	public IScmClientConfiguration getClientConfiguration() {
		return inner.getClientConfiguration();
	}

	public String getDepotPath() {
		return inner.getDepotPath();
	}

	public String getVersion() {
		return inner.getVersion();
	}

	public String getFullyQualifiedVersion() {
		return inner.getFullyQualifiedVersion();
	}

	/**
	 * The interface method is deprecated, and forwarding it would raise a warning; the annotation
	 * suppresses that warning.
	 */
	@SuppressWarnings("deprecation")
	public File getLocalPath() {
		return inner.getLocalPath();
	}

	public boolean isLocalVersion() {
		return inner.isLocalVersion();
	}

	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return inner.getCommitInfo(monitor);
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		return inner.getContent(maxContentSize, monitor);
	}

	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		// The list is the one the inner version returns; its entries are not wrapped.
		return inner.getHistory(numVersions, monitor);
	}

	@Override
	public String toString() {
		return inner.toString();
	}
}
