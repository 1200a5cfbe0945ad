/*
 * Checked exception for a review file that cannot be found, pairing a caller-supplied message with
 * the review id and version id it was looked up under.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public class ReviewFileDoesNotExistException extends Exception
{
	private static final long serialVersionUID = 7495202838297830312L;
	private int reviewId, versionId;
	
	/**
	 * This constructor assigns nothing, so both ids stay at 0.
	 */
	private ReviewFileDoesNotExistException()
	{
		// For GWT serialization
	}

	public ReviewFileDoesNotExistException(String message, int reviewId, int versionId)
	{
		super(message);
		this.reviewId = reviewId;
		this.versionId = versionId;
	}

	public int getReviewId()
	{
		return reviewId;
	}

	public int getVersionId()
	{
		return versionId;
	}
}
