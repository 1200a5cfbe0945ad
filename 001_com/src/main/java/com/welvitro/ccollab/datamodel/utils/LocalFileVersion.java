/*
 * Finds, among a review's versions of one file, the version that no other version names as its
 * previous one, the end of the version chain. findAllFileVersions picks versions whose normalized
 * path matches the target ignoring case, an optional TempVersionsStorage adds extra versions for
 * that path, and findPreviousFileVersion drops every version that some other version lists as its
 * predecessor. The class only reads entities and keeps no state.
 */
package com.welvitro.ccollab.datamodel.utils;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.util.PathUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * Helps to find versions of a local file within a review.
 * Does not modify Version entities
 */
public class LocalFileVersion {

	public static final int INVALID_VERSION_ID = -1;

	private static List<Version> findAllFileVersions(Review review, String targetFileLocalPath) {
		List<Version> listOfAllVersions = review.getAllVersions();
		List<Version> result = new ArrayList<Version>();

		// A null target path gives an empty list, so findPreviousFileVersion then returns null.
		if (null == targetFileLocalPath) {
			return result;
		}
		for (Version version : listOfAllVersions) {
			String path = PathUtils.normalize(version.getFilePath(), true);
			if (null == path) {
				continue;
			}
			String localPath = PathUtils.normalize(targetFileLocalPath, true);
			if (path.equalsIgnoreCase(localPath)) {
				result.add(version);
			}
		}
		return result;
	}

	/**
	 * True when some version in the list has a previous version whose id equals elementId.
	 */
	private static boolean containsParentElement(List<Version> possibleParentsList, int elementId) {
		for (Version current : possibleParentsList) {
			Version previousVersion = current.getPreviousVersion();
			//some Versions does not have previous version, hypothetically
			if (null != previousVersion && previousVersion.getId() == elementId) {
				return true;
			}
		}
		return false;
	}

	/**
	 * search for Version which has no child for current file with
	 * current version excluded and tempVersionsStorage merged in
	 */
	public static Version findPreviousFileVersion(Review review, String targetFileLocalPath,
												  TempVersionsStorage tempVersionsStorage, int versionId) {
		List<Version> fileVersions = findAllFileVersions(review, targetFileLocalPath);
		if (null != tempVersionsStorage) {
			fileVersions = tempVersionsStorage.getUnitedVersionsList(fileVersions, targetFileLocalPath);
		}
		List<Version> possibleResultList = new ArrayList<Version>();
		// Example: with versions 1, 2 (previous 1) and 3 (previous 2), versions 1 and 2 are
		// parents, so 3 is returned; passing versionId 3 drops it and, since 1 and 2 are still
		// parents, null is returned.
		for (Version current : fileVersions) {
			if ((INVALID_VERSION_ID != versionId && current.getId() == versionId)
					|| containsParentElement(fileVersions, current.getId())) {
				continue;
			}
			possibleResultList.add(current);
		}
		// When several versions qualify, for instance two separate chains, the first in list order
		// wins.
		return possibleResultList.isEmpty() ? null : possibleResultList.get(0);
	}

	public static Version findPreviousFileVersion(Review review, String targetFileLocalPath) {
		return findPreviousFileVersion(review, targetFileLocalPath, null, INVALID_VERSION_ID);
	}
}
