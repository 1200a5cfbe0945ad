package com.welvitro.ccollab.datamodel.xmlrpc;

/**
 * Carries the review ID that was not found, so callers can read it without parsing the message.
 */
public class ReviewDoesNotExistException extends Exception {

	private static final long serialVersionUID = -2077455721544001885L;

	private final int reviewId;
	
	public ReviewDoesNotExistException(int reviewId) {
		super("Review ID " + reviewId + " does not exist");
		this.reviewId = reviewId;
	}
	
	public int getReviewId() {
		return reviewId;
	}
}
