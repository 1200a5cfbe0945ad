/*
 * Checked exception for a review id with no matching review; it keeps that id so callers can read
 * it back through getReviewId.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

public class ReviewDoesNotExistException extends Exception
{
	private static final long serialVersionUID = -2077455721544001885L;
	private int reviewId;
	/**
	 * The private no-arg constructor sets reviewId to -1 rather than leaving the default 0.
	 */
	private ReviewDoesNotExistException()
	{
		reviewId = -1;
	}
	
	public ReviewDoesNotExistException(int reviewId)
	{
		// For id 42 the message reads "Review ID 42 does not exist".
		super("Review ID " + reviewId + " does not exist");
		this.reviewId = reviewId;
	}
	
	public int getReviewId()
	{
		return reviewId;
	}

}
