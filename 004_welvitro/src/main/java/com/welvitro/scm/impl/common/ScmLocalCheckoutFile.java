/*
 * Answers every IScmLocalCheckout query from values fixed when the object is made, so no getter
 * runs an SCM command. Only getLocalContent reads the disk. The caller works out the state, the
 * modified flag and the base version; CvsClientConfiguration does so from a CVS/Entries line. The
 * progress monitors passed in are never used.
 */
package com.welvitro.scm.impl.common;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A local file whose SCM facts are known when it is made: depot path, local version name, state,
 * whether it is modified, and its base version (null for none). The content is read from the file.
 */
public class ScmLocalCheckoutFile implements IScmLocalCheckout {
	/**
	 * All fields are final, and no method changes them after construction.
	 */
	private final IScmClientConfiguration clientConfig;
	private final File localPath;
	private final String depotPath;
	private final String localVersionName;
	private final IScmCommitInfo.State state;
	private final boolean modified;
	private final IScmVersion base;

	public ScmLocalCheckoutFile(IScmClientConfiguration clientConfig, File localPath, String depotPath,
			String localVersionName, IScmCommitInfo.State state, boolean modified, IScmVersion base) {
		this.clientConfig = clientConfig;
		this.localPath = localPath;
		this.depotPath = depotPath;
		this.localVersionName = localVersionName;
		this.state = state;
		this.modified = modified;
		this.base = base;
	}

	/**
	 * A controlled file.
	 */
	public ScmLocalCheckoutFile(IScmClientConfiguration clientConfig, File localPath, String depotPath,
			String localVersionName, boolean modified, IScmVersion base) {
		// The state is always CONTROLLED here; files being added or deleted need the
		// seven-argument constructor.
		this(clientConfig, localPath, depotPath, localVersionName, IScmCommitInfo.State.CONTROLLED, modified, base);
	}

	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public File getLocalPath() {
		return localPath;
	}

	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// A deleted file has no local content.
		if (!localPath.exists())
			return null;
		// maxContentSize and the monitor go unchanged to ScmUtils.getFileContent, which decides
		// what happens with large files.
		return ScmUtils.getFileContent(localPath, maxContentSize, monitor);
	}

	public String getDepotPath(IProgressMonitor monitor) throws ScmCommunicationException {
		// Returned exactly as given; CvsClientConfiguration passes a path with a leading slash.
		return depotPath;
	}

	public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		return localVersionName;
	}

	public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		// May be null, as for a file being added, which has no earlier revision to diff against.
		return base;
	}

	public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
		return state;
	}

	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
		return modified;
	}

	@Override
	public String toString() {
		// localPath must be non-null, or this throws a NullPointerException.
		return localPath.getPath();
	}
}
