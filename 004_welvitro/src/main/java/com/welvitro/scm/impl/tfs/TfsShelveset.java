/*
 * Wraps a shelveset as a changelist that is also its own commit info. Its id is the shelveset
 * name, and its author, comment and date come from the shelveset data. It reports itself as
 * pending and not atomic. getVersions asks TfsCore for the shelved items by name and turns each
 * non-folder item into a TfsShelvesetVersion that points back here, which is where those versions
 * take their author, comment and date.
 */
package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Shelveset;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import org.eclipse.core.runtime.IProgressMonitor;

/**
 * A shelveset: a pending, non-atomic changelist named by its owner, which is its own commit info.
 */
public class TfsShelveset implements IScmChangelist, IScmCommitInfo {
	private final TfsClientConfiguration clientConfig;
	private final Shelveset shelvesetData;

	public TfsShelveset(TfsClientConfiguration clientConfig, Shelveset shelvesetData) {
		this.clientConfig = clientConfig;
		this.shelvesetData = shelvesetData;
	}

	public TfsClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	public String getId() {
		return shelvesetData.getName();
	}

	public IScmCommitInfo getCommitInfo() {
		return this;
	}

	public boolean isAtomic() {
		return false;
	}

	public boolean isPending() {
		return true;
	}

	/**
	 * Empty, so no user is refused here.
	 */
	public void checkAccessPermission(String user, IProgressMonitor monitor) {
	}

	/**
	 * One version a shelved file; shelved folders are left out.
	 */
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		List<PendingChange> shelvedItems = TfsCore.getShelvedItems(clientConfig, getId(), monitor);
		List<IScmVersion> versions = new ArrayList<IScmVersion>(shelvedItems.size());
		for (PendingChange shelvedItem : shelvedItems) {
			// Folders are skipped, so the list can be shorter than the shelved items, and empty
			// when only folders were shelved.
			if (shelvedItem.getItemType() != com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType.FOLDER) {
				versions.add(new TfsShelvesetVersion(clientConfig, this, shelvedItem));
			}
		}
		return versions;
	}

	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) {
		return null;
	}

	public List<String> getChangelistLog() {
		return Collections.emptyList();
	}

	public int compareTo(Object obj) {
		// Orders by shelveset name. The cast throws ClassCastException for anything that is not a
		// TfsShelveset.
		return getId().compareTo(((TfsShelveset) obj).getId());
	}

	public String getAtomicTransactionId() {
		return null;
	}

	public String getAuthor() {
		return shelvesetData.getOwnerDisplayName();
	}

	public String getComment() {
		return shelvesetData.getComment();
	}

	public Date getDate() {
		// A missing creation date gives null rather than an exception; otherwise the result is the
		// date's getTime() value.
		return shelvesetData.getCreationDate() == null ? null : shelvesetData.getCreationDate().getTime();
	}

	public State getState() {
		return State.CONTROLLED;
	}
}
