/*
 * Represents one path inside a pending transaction as a version. Content is read by running
 * svnlook cat for the transaction id and path, and commit info is the transaction's. Version
 * numbers and history are unavailable before commit, so those methods throw
 * UnsupportedOperationException.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmUtils;

import java.io.File;
import java.util.List;

import org.apache.commons.io.FilenameUtils;
import org.eclipse.core.runtime.IProgressMonitor;

class SubversionTransactionVersion implements IScmVersion {

	private final SubversionTransaction transaction;
	private final String relativePath;

	SubversionTransactionVersion(SubversionTransaction transaction, String relativePath) {
		this.transaction = transaction;
		this.relativePath = relativePath;
	}

	@Override
	public SubversionTriggerClientConfiguration getClientConfiguration() {
		return transaction.getClientConfiguration();
	}

	@Override
	public IScmCommitInfo getCommitInfo(IProgressMonitor monitor) throws ScmCommunicationException {
		return transaction.getCommitInfo();
	}

	@Override
	public byte[] getContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		SvnlookCatCommand cmd = new SvnlookCatCommand(getClientConfiguration(), transaction.getId(), relativePath);
		// Runs with the caller's monitor, and the bytes are then cut down to maxContentSize.
		CommandLine.executeCommandLine(cmd, monitor);
		return ScmUtils.truncateIfNeeded(maxContentSize, cmd.getData());
	}

	@Override
	public String getDepotPath() {
		// For example "trunk\a.txt" becomes "trunk/a.txt" and then "/trunk/a.txt". A path that
		// already starts with '/' keeps it.
		String depotPath = FilenameUtils.separatorsToUnix(relativePath);
		if (!depotPath.startsWith("/")) {
			depotPath = '/' + depotPath;
		}
		return depotPath;
	}

	@Override
	public String getFullyQualifiedVersion() {
		// Subversion does not know about versions during commit.
		throw new UnsupportedOperationException();
	}

	@Override
	public List<IScmVersion> getHistory(int numVersions, IProgressMonitor monitor) throws ScmCommunicationException {
		// Subversion does not know history during commit.
		throw new UnsupportedOperationException();
	}

	@Override
	public File getLocalPath() {
		// a transaction has no local file
		return null;
	}

	@Override
	public String getVersion() {
		// Subversion does not know about versions during commit.
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isLocalVersion() {
		// Reported as local even though getLocalPath returns null.
		return true;
	}

}
