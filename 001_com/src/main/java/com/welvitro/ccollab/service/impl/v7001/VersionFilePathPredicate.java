package com.welvitro.ccollab.service.impl.v7001;

import com.google.common.base.Predicate;
import com.welvitro.ccollab.datamodel.Version;

/**
 * A filter which uses the filePath property to filter out Versions.
 */
abstract class VersionFilePathPredicate implements Predicate<Version> {

	/**
	 * Delegates to the path overload, so subclasses filter on the file path alone.
	 */
	@Override
	public boolean apply(Version version) {
		return apply(version.getFilePath());
	}

	protected abstract boolean apply(String filePath);
}
