/*
 * Base for non-local versions that stores the configuration, depot path and version string fixed
 * at construction. It loads commit info through a subclass hook the first time it is asked for and
 * keeps it afterwards.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;

import org.eclipse.core.runtime.IProgressMonitor;

public abstract class AbstractScmVersion implements IScmVersion {
	private final IScmClientConfiguration clientConfig;
	private final String depotPath;
	private final String version;
	
	public AbstractScmVersion(IScmClientConfiguration clientConfig, String depotPath, String version) {
		super();
		
		this.clientConfig = clientConfig;
		this.depotPath = depotPath;
		this.version = version;
	}
	
	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public String getDepotPath() {
		return depotPath;
	}

	public String getVersion() {
		return version;
	}

	public boolean isLocalVersion() {
		return false;
	}

	protected abstract IScmCommitInfo loadVersionInfo(IProgressMonitor monitor) throws ScmCommunicationException;
	
	/**
	 * The cache test is info == null. If loadVersionInfo returns null, every later call loads
	 * again instead of reusing the result.
	 */
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		if (info == null) {
			info = loadVersionInfo(monitor);
		}
		return info;
	}
	
	private IScmCommitInfo info = null;
}
