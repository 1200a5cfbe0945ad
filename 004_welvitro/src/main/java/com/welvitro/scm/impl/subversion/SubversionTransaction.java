/*
 * Represents a pending Subversion commit transaction, seen through a trigger client configuration,
 * as an atomic, pending changelist. Local checkouts come from running an svnlook changed command
 * for the transaction id. Each reported relative path is wrapped in a
 * SubversionTransactionLocalCheckout that refers back to this object for its configuration, id and
 * commit info. Versions cannot be listed and come back as null.
 */
package com.welvitro.scm.impl.subversion;

import com.welvitro.cmdline.CommandLine;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;

public class SubversionTransaction implements IScmChangelist {

	private final SubversionTriggerClientConfiguration clientConfig;
	private final String transactionId;
	private final IScmCommitInfo commitInfo;

	SubversionTransaction(SubversionTriggerClientConfiguration clientConfig, String transactionId, IScmCommitInfo commitInfo) {
		this.clientConfig = clientConfig;
		this.transactionId = transactionId;
		this.commitInfo = commitInfo;
	}

	@Override
	public SubversionTriggerClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	@Override
	public IScmCommitInfo getCommitInfo() {
		return commitInfo;
	}

	@Override
	public String getId() {
		return transactionId;
	}

	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
		log.debug("loading list of changed files for: " + transactionId);
		SvnlookChangedCommand svnLookChanged = new SvnlookChangedCommand(clientConfig, transactionId);
		// Runs with a new NullProgressMonitor rather than the caller's monitor, so progress and
		// cancellation from the caller do not reach this command.
		CommandLine.executeCommandLine(svnLookChanged, new NullProgressMonitor(), 0L);
		List<String> relativePaths = svnLookChanged.getRelativePaths();
		log.info("num paths: " + relativePaths.size());
		List<IScmLocalCheckout> checkouts = new ArrayList<IScmLocalCheckout>(relativePaths.size());
		for (String relativePath : relativePaths) {
			// Every checkout shares this transaction, and through it the same commit info.
			checkouts.add(new SubversionTransactionLocalCheckout(this, relativePath));
		}
		return checkouts;
	}

	@Override
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		// svnlook can't get versions
		return null;
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	@Override
	public boolean isPending() {
		return true;
	}

	@Override
	public void checkAccessPermission(String user, IProgressMonitor monitor) throws ScmAccessControlException {
	}

	@Override
	public List<String> getChangelistLog() {
		return Collections.emptyList();
	}

	@Override
	public int compareTo(Object o) {
		// Compares the other's id with this one's, so sorting orders ids in descending string
		// order. An argument of another type throws ClassCastException.
		return ((SubversionTransaction)o).transactionId.compareTo(transactionId);
	}

	@Override
	public boolean equals(Object x) {
		// Equality and hash code come from object identity, not from the transaction id.
		return super.equals(x);
	}

	@Override
	public int hashCode() {
		return super.hashCode();
	}

	private static final Log log = LogFactory.getLog(SubversionTransaction.class);

}
