package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.Version;

import org.apache.commons.io.FilenameUtils;

/**
 * Signals that a requested file is not in a review. Both constructors record the review ID and the
 * version ID.
 */
public class ReviewFileDoesNotExistException extends Exception {

	private static final long serialVersionUID = 7495202838297830312L;

	private final int reviewId;
	private final int versionId;
	
	public ReviewFileDoesNotExistException(Review review, int versionId) {
		// Only the version ID is known here, so the message is built from it.
		super("No file with Version ID " + versionId + " exists");
		this.reviewId = review.getId();
		this.versionId = versionId;
	}
	
	public ReviewFileDoesNotExistException(Review review, Version version) {
		// Only the last path segment is shown; for example, "src/a/Foo.java" yields "Foo.java does
		// not exist in " followed by the review's display text.
		super(FilenameUtils.getName(version.getFilePath()) + " does not exist in " + review.getDisplayText(false));
		this.reviewId = review.getId();
		this.versionId = version.getId();
	}
	
	public int getReviewId() {
		return reviewId;
	}

	public int getVersionId() {
		return versionId;
	}
}
