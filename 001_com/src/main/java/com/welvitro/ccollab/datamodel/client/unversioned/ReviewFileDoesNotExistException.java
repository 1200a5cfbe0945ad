/*
 * Checked exception for a version id missing from a review, keeping both ids for callers.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public class ReviewFileDoesNotExistException extends Exception
{
	private static final long serialVersionUID = 7495202838297830312L;
	private int reviewId;
	private int versionId;
	
	private ReviewFileDoesNotExistException()
	{
	}
	
	public ReviewFileDoesNotExistException(String message, int reviewId, int versionId)
	{
		super(message);
		this.reviewId = reviewId;
		this.versionId = versionId;
	}

	/**
	 * Builds the default message, e.g. versionId 12 gives "Version #12 does not exist in the
	 * review you are trying to access."
	 */
	public ReviewFileDoesNotExistException(int reviewId, int versionId)
	{
		this("Version #" + versionId + " does not exist in the review you are trying to access.", reviewId, versionId);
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
