// Stand-in for the Microsoft TFS SDK for Java (com.microsoft.tfs.core.clients.versioncontrol.soapextensions.PendingChange); only the members the project calls. No TFS server is reached through it.
package com.microsoft.tfs.core.clients.versioncontrol.soapextensions;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import java.io.File;
import java.util.Calendar;

public class PendingChange {
	private final String serverItem;
	private final int version;
	private final Object lockLevel;
	private final String localItem;
	private final ItemType itemType;
	private final int itemID;
	private final ChangeType changeType;
	private final boolean candidate;
	private String pendingSetName;
	private String pendingSetOwner;
	private String pendingSetOwnerDisplay;

	/**
	 * This stub keeps eight of the arguments and drops the rest, such as encodings, dates and
	 * hashes, while the TFS SDK's PendingChange reports them.
	 */
	public PendingChange(String serverItem, String sourceServerItem, int noteworthyVersion, int encoding, int version, Object lockLevel,
			String localItem, ItemType itemType, int itemID, Calendar itemDate, int changesetID, ChangeType changeType, Object[] propertyValues,
			Object[] candidateNodeInfos, int sourceDeletionID, int originalEncoding, byte[] localItemHash, boolean candidate) {
		this.serverItem = serverItem;
		this.version = version;
		this.lockLevel = lockLevel;
		this.localItem = localItem;
		this.itemType = itemType;
		this.itemID = itemID;
		this.changeType = changeType;
		this.candidate = candidate;
	}

	public String getServerItem() {
		return serverItem;
	}

	public int getVersion() {
		return version;
	}

	public Object getLockLevel() {
		return lockLevel;
	}

	public String getLocalItem() {
		return localItem;
	}

	public ItemType getItemType() {
		return itemType;
	}

	public int getItemID() {
		return itemID;
	}

	public ChangeType getChangeType() {
		return changeType;
	}

	public boolean isCandidate() {
		return candidate;
	}

	public String getPendingSetName() {
		return pendingSetName;
	}

	public void setPendingSetName(String pendingSetName) {
		this.pendingSetName = pendingSetName;
	}

	public String getPendingSetOwner() {
		return pendingSetOwner;
	}

	public void setPendingSetOwner(String pendingSetOwner) {
		this.pendingSetOwner = pendingSetOwner;
	}

	public String getPendingSetOwnerDisplay() {
		return pendingSetOwnerDisplay;
	}

	public void setPendingSetOwnerDisplay(String pendingSetOwnerDisplay) {
		this.pendingSetOwnerDisplay = pendingSetOwnerDisplay;
	}

	/** Shelved content is only on the server, which this build cannot reach. */
	public File downloadShelvedFileToTempLocation(VersionControlClient client, String fileName) {
		// This stub always throws, whereas the TFS SDK downloads the shelved content to a
		// temporary file.
		throw new IllegalStateException("Cannot download the shelved " + serverItem + ": this build has no TFS client");
	}
}
