package com.welvitro.scm.impl.tfs;

import com.microsoft.tfs.core.clients.versioncontrol.VersionControlClient;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Change;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ChangeType;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.Item;
import com.microsoft.tfs.core.clients.versioncontrol.soapextensions.ItemType;
import com.microsoft.tfs.core.clients.versioncontrol.specs.version.VersionSpec;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.scm.IScmCommitInfo;

import java.io.File;

import org.apache.commons.lang.StringUtils;

/**
 * Changeset Item implementation of Tfs Sdk. It is a simple wrapper around {@link Item}
 */
public class TfsChange {
	private final Change changeData;
	private final Item itemData;

	/**
	 * Constructs a TfsChange object using a Change object.
	 * 
	 * @param changeData
	 *            the change object corresponding to this change.
	 */
	public TfsChange(Change changeData) {
		this.changeData = changeData;
		// The item is read once here, so the path, type and version getters all work from this
		// same item. A null change throws NullPointerException at this point.
		this.itemData = changeData.getItem();
	}

	/**
	 * Returns the change type as a comma separated string of the
	 * ChangeType string values.
	 * 
	 * @param changeData
	 *            The Change object containing the ChangeType information.
	 * @return A string representing types of changes in the change object.
	 */
	private String getChangeType(Change changeData) {
		ChangeType changeType = changeData.getChangeType();
		String[] stringValues = changeType.toStringValues();
		return StringUtils.join(stringValues, ',');
	}

	public String getServerPath() {
		return itemData.getServerItem();
	}

	public VersionSpec getVersionSpec() {
		// Turns the item's changeset ID into a changeset spec string, for example ID 42 becomes
		// "C42", and parses that.
		return VersionSpec.parseSingleVersionFromSpec(
				String.format("C%d", itemData.getChangeSetID()), null);
	}

	public int getDeletionID() {
		return itemData.getDeletionID();
	}

	public IScmCommitInfo.State getState() {
		return getState(changeData.getChangeType());
	}

	/**
	 * Null-aware comparison. Two nulls are equal and one null is not. Otherwise the whole flag
	 * sets are compared, so a combined type such as ADD plus EDIT is not equal to ADD.
	 */
	private static boolean isTfsStatesEqual(ChangeType changeTypeFirst, ChangeType changeTypeSecond) {
		if (changeTypeFirst == null && changeTypeSecond == null)
			return true;
		if (changeTypeFirst == null && changeTypeSecond != null)
			return false;
		if (changeTypeFirst != null && changeTypeSecond == null)
			return false;

		int firstValue = changeTypeFirst.toIntFlags();
		int secondValue = changeTypeSecond.toIntFlags();
		return firstValue == secondValue;
	}

	/**
	 * The checks run in this order and the first match wins. Only an exact ADD flag set maps to
	 * ADDING. Anything not matched by the checks falls through to CONTROLLED.
	 */
	public static IScmCommitInfo.State getState(ChangeType changeType) {
		if (isTfsStatesEqual(ChangeType.ADD, changeType)) {
			return IScmCommitInfo.State.ADDING;
		}
		// any change type whose string form mentions "delete" is treated as a deletion
		if (isTfsStatesEqual(ChangeType.DELETE, changeType)
				|| changeType.toString().toLowerCase().contains("delete")) {
			return IScmCommitInfo.State.DELETING;
		}
		if (isTfsStatesEqual(ChangeType.UNDELETE, changeType)) {
			return IScmCommitInfo.State.REVERTED;
		}
		return IScmCommitInfo.State.CONTROLLED;
	}

	/**
	 * Returns a flag specifying if this is a file or a folder on the server.
	 * 
	 * @return true if this is a file, false if it is a folder
	 * @throws ScmCommunicationException - if we failed during requesting to server
	 */
	public boolean isFile() throws ScmCommunicationException {
		return itemData.getItemType() == ItemType.FILE;
	}

	/**
	 * Downloads a file object represented by this Item to a temporary location.
	 * @param vcClient - version control client used for the download
	 * @param tempFileName - name of the temporary file
	 */
	public File downloadFileToTempLocation(VersionControlClient vcClient, String tempFileName)  {
		return itemData.downloadFileToTempLocation(vcClient,tempFileName);
	}

	@Override
	public String toString() {
		// Uses the platform line separator, so the text differs between Windows and Unix hosts.
		String lineSeparator = System.getProperty("line.separator");
		String changeType = getChangeType(changeData);
		return "[" + lineSeparator 
				+ "    changeType=" + changeType + lineSeparator
				+ "    serverPath=" +	getServerPath() + lineSeparator 
				+ "    state=" + getState().toString() + lineSeparator
				+ "  ]" + lineSeparator; 
	}
}
