package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Changeset;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmChangelist;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmCommitInfo;
import com.welvitro.scm.IScmLocalCheckout;
import com.welvitro.scm.IScmVersion;
import com.welvitro.scm.ScmAccessControlException;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ReflectionToStringBuilder;
import org.apache.commons.lang.builder.ToStringStyle;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Container for changeset info and content.
 * 
 * It implements both IScmChangelist and IScmCommitInfo and serves as its own commit info.
 */
public class TfsChangeset implements IScmChangelist, IScmCommitInfo {
	/**
	 * Configuration this changeset was loaded through. It is returned as-is by
	 * getClientConfiguration and passed to every version built here.
	 */
	private final TfsClientConfiguration clientConfig;
	private final Changeset changesetData;
	/**
	 * Keys are lower-cased server paths. LinkedHashMap keeps the changeset's order, which
	 * getVersions then follows.
	 */
	private final Map<String, TfsChange> itemsMap = new LinkedHashMap<String, TfsChange>();

	/**
	 * Initializes a Tfs changeset container
	 * 
	 * @param clientConfig associated Tfs client configuration to use
	 * @param changesetData associated changeset data
	 */
	public TfsChangeset(TfsClientConfiguration clientConfig, Changeset changesetData) {
		this.clientConfig = clientConfig;
		this.changesetData = changesetData;
		// Items are built eagerly, so getItemCount and getMatchingPath are ready as soon as the
		// constructor returns.
		initializeItems();
	}

	/**
	 * Populate items map
	 */
	private void initializeItems() {
		Change[] changes = changesetData.getChanges();
		for (Change change : changes) {
			addItem(change);
		}
	}

	/**
	 * Two changes whose paths differ only in case share one key, so the later change replaces the
	 * earlier one.
	 */
	private void addItem(Change change) {
		TfsChange changeItem = new TfsChange(change);
		String serverPath = changeItem.getServerPath();

		// lower case serverPath since tfs is case insensitive
		itemsMap.put(serverPath.toLowerCase(), changeItem);
	}

	/** 
	 * Changeset ID represented as a String. 
	 */
	public String getVersion() {
		// The plain changeset number without the C prefix, for example "42" rather than "C42".
		return String.valueOf(changesetData.getChangesetID());
	}

	/**
	 * Return number of items in the changeset.
	 * 
	 * @see #getMatchingPath(String)
	 */
	public int getItemCount() {
		return itemsMap.size();
	}

	/** 
	 * Find changeset item matching the input server path 
	 * 
	 * @param serverPath value to match against item server paths
	 * @return Changeset item with the input server path
	 */
	public TfsChange getMatchingPath(String serverPath) {
		// compare in lower case since tfs is case insensitive
		return itemsMap.get(StringUtils.lowerCase(serverPath));
	}

	@Override
	public String toString() {
		return ReflectionToStringBuilder.toString(this,	ToStringStyle.MULTI_LINE_STYLE);
	}

	public byte[] getContent(TfsClientConfiguration clientConfig, String filePath, IProgressMonitor monitor) throws ScmCommunicationException {
		// changeItem is null when filePath is not a path in this changeset. A lookup with a null
		// path also gives null.
		TfsChange changeItem = getMatchingPath(filePath);
		return TfsCore.downloadChangedFile(clientConfig, changeItem, monitor);
	}

	@Override
	public IScmClientConfiguration getClientConfiguration() {
		return clientConfig;
	}

	@Override
	public IScmCommitInfo getCommitInfo() {
		// The changeset is its own commit info, so author, comment and date come straight from the
		// changeset data.
		return this;
	}

	@Override
	public String getId() {
		return getVersion(); // number
	}

	public int getIdEx() {
		return changesetData.getChangesetID();
	}

	@Override
	public List<IScmLocalCheckout> getLocalCheckouts(IProgressMonitor monitor) throws ScmCommunicationException {
		return null;
	}

	@Override
	public List<IScmVersion> getVersions(IProgressMonitor monitor) throws ScmCommunicationException {
		// The monitor advances once per item, folders included, so the total matches getItemCount.
		// Only file items produce versions.
		monitor.beginTask(String.format("Query versions in changeset '%s'", getVersion()), getItemCount());

		List<IScmVersion> versions = new ArrayList<IScmVersion>(getItemCount());
		for (TfsChange changeItem : itemsMap.values()) {
			if (changeItem.isFile()) {
				versions.add(new TfsChangesetVersion(clientConfig, this, changeItem));
			}
			monitor.worked(1);
		}
		monitor.done();
		return versions;
	}

	@Override
	public boolean isAtomic() {
		return true;
	}

	@Override
	public boolean isPending() {
		return false;
	}

	@Override
	public void checkAccessPermission(String user, IProgressMonitor monitor)
			throws ScmAccessControlException {
	}

	@Override
	public List<String> getChangelistLog() {
		return Collections.emptyList();
	}

	@Override
	public int compareTo(Object obj) {
		return Integer.valueOf(getIdEx()).compareTo(Integer.valueOf(((TfsChangeset) obj).getIdEx()));
	}

	@Override
	public String getAtomicTransactionId() {
		return getVersion();
	}

	@Override
	public String getAuthor() {
		return changesetData.getOwnerDisplayName();
	}

	@Override
	public String getComment() {
		return changesetData.getComment();
	}

	@Override
	public Date getDate() {
		// Converts the changeset's Calendar to a Date.
		return changesetData.getDate().getTime();
	}

	@Override
	public State getState() {
		// The changeset as a whole is always CONTROLLED. Per-file add or delete states come from
		// TfsChange through TfsChangesetVersion.
		return State.CONTROLLED;
	}
}
