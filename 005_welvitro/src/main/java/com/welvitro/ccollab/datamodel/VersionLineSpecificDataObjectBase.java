package com.welvitro.ccollab.datamodel;

import com.welvitro.ccollab.datamodel.internal.DataValidator;

import java.util.Map;

/**
 * Base-class for data-objects that belong to a review and optionally to a version
 * and line of that review.
 *
 */
abstract class VersionLineSpecificDataObjectBase extends DataObjectBase {
	/**
	 * NB: Update fields first, then getValidators()
	 */
	public static final int MAX_LINE_NUMBER = 1000000;	// arbitrary but large

	public Integer versionId = Engine.integerZero; 		// 0 = overall-review
	public Integer lineNumber = Engine.integerZero;		// 0 = overall-file-item comment
	public Integer reviewId = Engine.integerZero;
	
	/**
	 * Generate a map of validators to help prevent bogus data from entering the system.
	 * 
	 * Overrides should call the superclass getValidators and fill in the map they're given
	 * with their own stuff.
	 * 
	 * @param validators 
	 */
	public void getValidators(Map validators) {
		super.getValidators(validators);
		validators.put("reviewId", DataValidator.getIndexedId().setForeignKey(ReviewData.class, false));
		validators.put("versionId", DataValidator.getObjectId().setForeignKey(VersionData.class, true));
		// Line numbers from -256 up to MAX_LINE_NUMBER pass validation, so negative values are
		// accepted.
		validators.put("lineNumber", new DataValidator(-256, MAX_LINE_NUMBER));
	}
	
	/**
	 * review must not be null. A null version or line keeps the default 0, meaning overall-review
	 * or not tied to a line.
	 */
	protected void initializeBase(Review review, Version version, Integer line) {
		reviewId = review.getId();
		if (version != null)
			versionId = version.getId();
		if (line != null)
			lineNumber = line;
	}
}
