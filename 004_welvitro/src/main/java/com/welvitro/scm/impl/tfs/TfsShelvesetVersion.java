/*
 * Represents one shelved file as a version named by its shelveset. The constructor copies commit
 * info from the shelveset and takes the state from the file's change type. Content and the base
 * version are fetched through TfsCore on demand. History lists this version first and continues
 * with the base version's own history.
 */
package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmCommitInfoSimple;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A file as it stands in a shelveset; its history goes on with the version it was based on.
 */
public class TfsShelvesetVersion implements IScmVersion {
	private final TfsClientConfiguration clientConfig;
	private final TfsShelveset shelveset;
	private final PendingChange shelvedFile;
	private final ScmCommitInfoSimple commitInfo = new ScmCommitInfoSimple();

	public TfsShelvesetVersion(TfsClientConfiguration clientConfig, TfsShelveset shelveset, PendingChange shelvedFile) {
		this.clientConfig = clientConfig;
		this.shelveset = shelveset;
		this.shelvedFile = shelvedFile;
		commitInfo.setAuthor(shelveset.getAuthor());
		commitInfo.setComment(shelveset.getComment());
		commitInfo.setDate(shelveset.getDate());
		commitInfo.setState(TfsChange.getState(shelvedFile.getChangeType()));
	}

	public TfsClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) {
		return commitInfo;
	}

	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		// A file being deleted has no content to download, so an empty array is returned without a
		// server call.
		if (IScmCommitInfo.State.DELETING.equals(commitInfo.getState())) {
			return new byte[0];
		}
		return ScmUtils.truncateIfNeeded(maxContentSize, TfsCore.downloadShelvedFile(clientConfig, shelvedFile, monitor));
	}

	public String getDepotPath() {
		return shelvedFile.getServerItem();
	}

	public String getFullyQualifiedVersion() {
		return getVersion();
	}

	/**
	 * This version, then the history of the version it was based on, numVersions in all at most.
	 */
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		List<IScmVersion> history = new ArrayList<IScmVersion>();
		history.add(this);
		// With numVersions of 1 or less, even 0, only this version is returned and the base is not
		// looked up. For example, numVersions 3 gives this version plus up to 2 from the base
		// version's history.
		if (numVersions > 1) {
			IScmVersion base = TfsCore.getShelvedFileBaseVersion(clientConfig, shelvedFile, monitor);
			// Without a base version the history ends with this version.
			if (base != null) {
				history.addAll(base.getHistory(numVersions - 1, monitor));
			}
		}
		return history;
	}

	public File getLocalPath() {
		return null;
	}

	public String getVersion() {
		// Every file of one shelveset reports the same version string, the shelveset name.
		return shelveset.getId();
	}

	public boolean isLocalVersion() {
		return false;
	}
}
