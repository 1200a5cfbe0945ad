package com.welvitro.ccollab.datamodel;

public abstract class VersionLineSpecificEngineObjectBase extends EngineObjectBase {
	/**
	 * Constructor for use in creating engine data-objects.
	 * 
	 * @param engine - the owning Engine object
	 */
	VersionLineSpecificEngineObjectBase(Engine engine) {
		super(engine);
	}
	
	/**
	 * Every subclass's raw data must be a VersionLineSpecificDataObjectBase. Otherwise this cast
	 * throws ClassCastException.
	 */
	final VersionLineSpecificDataObjectBase getRawDataVersionLine() {
		return (VersionLineSpecificDataObjectBase) getRawData();
	}

	/**
	 * Get the version object for this file-version object.
	 * 
	 * @return - the version object
	 */
	public final Version getVersion() {
		return getEngine().versionById(getRawDataVersionLine().versionId);
	}
	
	/**
	 * Get whether this item represents a review item that is file-related or overall-review related.
	 * 
	 * @return - true if the comment is an overall-review-related comment, or false if the comment
	 * 			 is file-related
	 */
	public final boolean isOverallReview() {
		// A versionId of 0 is the default set when no version was given.
		return (getRawDataVersionLine().versionId.intValue() == 0);
	}
	
	/**
	 * Get the file line number for a file item comment; 0 if the comment is not tied to a line.
	 * 
	 * @return - the line number for the review item
	 */
	public final Integer getLineNumber() {
		// Returns 0 when the item is not tied to a line.
		return getRawDataVersionLine().lineNumber;
	}
	
	/**
	 * Utility function to get the review this object belongs to.
	 * 
	 * @return - the review object
	 */
	public final Review getReview() {
		return getEngine().reviewById(getRawDataVersionLine().reviewId);
	}
}
