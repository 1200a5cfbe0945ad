package com.welvitro.scm.impl.mercurial;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;
import org.apache.commons.lang3.ArrayUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Contains information related to a file within a Mercurial repository.
 */
public class MercurialVersion implements IScmVersion {
	private final File file;
	private final MercurialClientConfiguration config;
	private final String version;
	/**
	 * Filled lazily by getContent. Null means not fetched yet.
	 */
	private byte[] content;

	/**
	 * Constructs a MercurialVersion instance for a file, with a particular version.
	 * 
	 * @param file
	 *            The local file
	 * @param config
	 *            The {@link IScmClientConfiguration} that can be used to run commands for this file
	 * @param version
	 *            The specific version of the file that this class is tracking
	 */
	MercurialVersion(File file, MercurialClientConfiguration config, String version) {
		this.file = file;
		this.config = config;
		this.version = version;
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// Filled once and never refreshed, so the size limit passed on the first call is the one
		// applied; limits passed on later calls are ignored.
		if (null == this.content) {
			// A blank version yields empty content without running hg.
			this.content = StringUtils.isBlank(version) ? ArrayUtils.EMPTY_BYTE_ARRAY : config.getContentAtVersion(file, version,
					monitor);
			this.content = ScmUtils.truncateIfNeeded(maxContentSize, content);
		}

		return this.content;
	}

	@Override
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		// A blank version has no commit info.
		return StringUtils.isBlank(version) ? null : config.getCommitInfo(file, version, monitor);
	}

	@Override
	public IScmClientConfiguration getClientConfiguration() {
		return this.config;
	}

	@Override
	public String getDepotPath() {
		// The local absolute path doubles as the depot path.
		return file.getAbsolutePath();
	}

	@Override
	public String getFullyQualifiedVersion() {
		return getVersion();
	}

	@Override
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		// History is not provided, so callers receive null.
		return null;
	}

	@Override
	public File getLocalPath() {
		return file;
	}

	@Override
	public String getVersion() {
		return version;
	}

	@Override
	public boolean isLocalVersion() {
		return false;
	}
}
