/*
 * Checked exception for a missing review id, with the message "Review #N does not exist."
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public class ReviewDoesNotExistException extends Exception
{
	private static final long serialVersionUID = -2077455721544001885L;
	
	private int reviewId;
	
	/**
	 * Leaves the message null and marks the id as -1.
	 */
	private ReviewDoesNotExistException()
	{
		this.reviewId = -1;
	}
	
	public ReviewDoesNotExistException(int reviewId)
	{
		super("Review #" + reviewId + " does not exist.");
		this.reviewId = reviewId;
	}

	public int getReviewId()
	{
		return reviewId;
	}
}
