/*
 * Collects extra Version objects keyed by id so they can be merged into the version list of one
 * file. addVersion keeps the first version seen for each id and ignores null;
 * getUnitedVersionsList copies the base list and appends stored versions whose id is absent and
 * whose normalized path matches the target ignoring case. The base list passed in is never
 * changed.
 */
package com.welvitro.ccollab.datamodel.utils;

import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.PathUtils;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Temporary versions storage allows to amend a versions
 * list to be considerate in parsing specific version.
 */
public class TempVersionsStorage {

	private Map<Integer, Version> versionsMap = new HashMap<Integer, Version>();

	public void addVersion(Version version) {
		if (null == version) {
			return;
		}
		// An id that is already present keeps its earlier Version; later versions with the same id
		// are dropped.
		if (!versionsMap.containsKey(version.getId())) {
			versionsMap.put(version.getId(), version);
		}
	}

	public void addVersions(Version previous, Version current) {
		addVersion(previous);
		addVersion(current);
	}

	private boolean containsVersionId(List<Version> container, Integer value) {
		for (Version version : container) {
			if (Objects.equals(version.getId(), value)) {
				return true;
			}
		}
		return false;
	}

	public List<Version> getUnitedVersionsList(List<Version> baseVersionList, String targetFileLocalPath) {
		List<Version> resultList = new ArrayList<Version>(baseVersionList);
		String localPath = PathUtils.normalize(targetFileLocalPath, true);
		for (Map.Entry<Integer, Version> entry : versionsMap.entrySet()) {
			if (!containsVersionId(resultList, entry.getKey())) {
				Version version = entry.getValue();
				String path = PathUtils.normalize(version.getFilePath(), true);
				// Stored versions whose path normalizes to null are skipped rather than matched.
				if (null == path) {
					continue;
				}
				if (path.equalsIgnoreCase(localPath)) {
					resultList.add(version);
				}
			}
		}
		return resultList;
	}
}
