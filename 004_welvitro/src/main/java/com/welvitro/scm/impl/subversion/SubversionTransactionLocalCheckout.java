/*
 * Adapts one changed path of a pending transaction to the local-checkout interface. Depot path,
 * version name and state come from a SubversionTransactionVersion made in the constructor, and the
 * configuration comes from the transaction. There is no local file or base version, so local
 * content and base version throw UnsupportedOperationException, and every path reports as locally
 * modified.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.io.File;

import org.eclipse.core.runtime.IProgressMonitor;

public class SubversionTransactionLocalCheckout implements IScmLocalCheckout {

	private final SubversionTransaction transaction;
	private final IScmVersion version;

	SubversionTransactionLocalCheckout(SubversionTransaction transaction, String relativePath) {
		this.transaction = transaction;
		this.version = new SubversionTransactionVersion(transaction, relativePath);
	}

	public IScmVersion getLocalVersion() {
		return version;
	}

	@Override
	public SubversionTriggerClientConfiguration getClientConfiguration() {
		return transaction.getClientConfiguration();
	}

	@Override
	public File getLocalPath() {
		return null;
	}

	@Override
	public byte[] getLocalContent(int maxContentSize, IProgressMonitor monitor) throws ScmCommunicationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getDepotPath(IProgressMonitor monitor) {
		// Unix separators with a leading '/', as built by the version.
		return version.getDepotPath();
	}

	@Override
	public IScmVersion getBaseVersion(IProgressMonitor monitor) throws ScmCommunicationException {
		throw new UnsupportedOperationException();
	}

	@Override
	public String getLocalVersionName(IProgressMonitor monitor) throws ScmCommunicationException {
		// SubversionTransactionVersion.getVersion throws UnsupportedOperationException, so this
		// call does too.
		return version.getVersion();
	}

	@Override
	public IScmCommitInfo.State getState(IProgressMonitor monitor) throws ScmCommunicationException {
		// Uses the transaction's commit info, so every path in one transaction reports the same
		// state.
		return version.getCommitInfo(monitor).getState();
	}

	@Override
	public boolean isLocallyModified(IProgressMonitor monitor) throws ScmCommunicationException {
		return true;
	}
}
