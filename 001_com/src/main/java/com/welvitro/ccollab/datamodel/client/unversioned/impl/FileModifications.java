/*
 * Records, for one file path, its latest version id and which version id goes with each
 * changelist. A changelist is looked up either by a string identifier or by an integer id, and
 * each key kind has its own map. The overloaded add method picks the map from the static type of
 * its first argument. Lookups return null when nothing was recorded.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;

public class FileModifications implements IsSerializable {
	private String path;
	private Integer latestVersionId;
	/**
	 * Both maps start empty, so the lookups work even on an object made with the no-argument
	 * constructor.
	 */
	private Map<String, Integer> changelistHashToVersionId = new HashMap<>();
	private Map<Integer, Integer> changelistIdToVersionId = new HashMap<>();

	public FileModifications() {
	}

	public FileModifications(String path, Integer latestVersionId) {
		this.path = path;
		this.latestVersionId = latestVersionId;
	}

	/**
	 * Adding the same identifier again replaces its earlier version id.
	 */
	public void addChangelistToVersionId(String scmIdentifier, Integer versionId) {
		changelistHashToVersionId.put(scmIdentifier, versionId);
	}

	/**
	 * The Integer overload picks this map; a literal int argument also selects it through boxing.
	 */
	public void addChangelistToVersionId(Integer changelistId, Integer versionId) {
		changelistIdToVersionId.put(changelistId, versionId);
	}

	public Integer getVersionByChangelistHash(String changelistHash) {
		return changelistHashToVersionId.get(changelistHash);
	}

	public Integer getVersionByChangelistId(Integer changelistId) {
		return changelistIdToVersionId.get(changelistId);
	}

	public String getPath() {
		return path;
	}

	public void setPath(String path) {
		this.path = path;
	}

	public Integer getLatestVersionId() {
		return latestVersionId;
	}

	public void setLatestVersionId(Integer latestVersionId) {
		this.latestVersionId = latestVersionId;
	}

	/**
	 * Two objects are equal only if path, latest version id and both maps are equal. Because every
	 * field can change through setters or add calls, hashCode changes too; a changed object
	 * already stored in a HashSet or used as a HashMap key will no longer be found.
	 */
	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		if (!(o instanceof FileModifications)) {
			return false;
		}
		FileModifications that = (FileModifications) o;
		return Objects.equals(getPath(), that.getPath()) &&
				Objects.equals(getLatestVersionId(), that.getLatestVersionId()) &&
				Objects.equals(changelistHashToVersionId, that.changelistHashToVersionId) &&
				Objects.equals(changelistIdToVersionId, that.changelistIdToVersionId);
	}

	@Override
	public int hashCode() {
		return Objects.hash(getPath(), getLatestVersionId(), changelistHashToVersionId, changelistIdToVersionId);
	}
}
