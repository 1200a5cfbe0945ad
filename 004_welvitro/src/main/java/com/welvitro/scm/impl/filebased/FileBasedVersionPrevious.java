/*
 * Represents the earlier copy of a file in the before/after setup, labelled "Previous". Its
 * content is read, up to a size limit, from the file that the configuration's getSynchedVersion
 * returns. Its commit info is built from the local file's modification time and the OS user name.
 * History is not supported, and the depot path follows the same absolute-or-relative rule as
 * FileBasedLocalCheckout.
 */
package com.welvitro.scm.impl.filebased;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.util.PathUtils;
import com.welvitro.util.Streams;
import com.welvitro.util.UtcDateUtils;

import java.io.File;
import java.io.IOException;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;

public class FileBasedVersionPrevious extends AbstractFileBasedVersion {

	public FileBasedVersionPrevious(FileBasedConfiguration clientConfig, FileBasedConfiguration.FileSpec spec) {
		super(clientConfig, spec, "Previous");
	}

	/**
	 * Built fresh on each call. The state stays UNKNOWN, the date comes from the local file's
	 * last-modified time (File.lastModified reports 0 for a missing file), and the author is the
	 * configuration's user name.
	 */
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();
		commitInfo.setState(IScmCommitInfo.State.UNKNOWN);
		commitInfo.setDate(UtcDateUtils.UTC(getLocalPath().lastModified()));
		commitInfo.setAuthor(getClientConfiguration().getUserName());
		commitInfo.setComment("previous version placeholder");
		return commitInfo;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		monitor.beginTask("Getting content of previous file version", 100);

		File synchedVersion;
		byte[] content = null;
		try {
			// Half of the 100 units go to locating the previous copy and half to reading it; a
			// null file gives null content, and the reading half is then never reported.
			synchedVersion = getClientConfiguration().getSynchedVersion( getLocalPath(), new SubProgressMonitor(monitor, 50));
			if (synchedVersion == null) {
				content = null;
			} else {
				content = Streams.readFile(synchedVersion, maxContentSize, new SubProgressMonitor(monitor, 50));
			}
		} catch (IOException e) {
			throw new ScmCommunicationException(e);
		}
		monitor.done();
		return content;
	}

	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		// Always throws UnsupportedOperationException, so this version cannot be asked for its
		// history.
		throw new UnsupportedOperationException();
	}

	/**
	 * Replaces the base class's absolute path. In relative mode the before-folder is tried first
	 * and then the after-folder, which the assert checks only when assertions are enabled.
	 */
	public String getDepotPath() {
		if (!getClientConfiguration().isRelative()) {
			return spec.file.getAbsolutePath();
		}
		
		File before = getClientConfiguration().getBefore();
		if (PathUtils.isParentPath(before, spec.file, true)) {
			return PathUtils.getRelativePath(before, spec.file);
		}
		
		File after = getClientConfiguration().getAfter();
		assert PathUtils.isParentPath(after, spec.file, true);
		
		return PathUtils.getRelativePath(after, spec.file);
		
	}
}
