package com.welvitro.ccollab.datamodel.client;

public class ReviewAccessException extends Exception {
	private static final long serialVersionUID = -3899633402148176398L;

	/**
	 * No default constructor
	 */
	@SuppressWarnings("unused")
	private ReviewAccessException() {

	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the message
	 */
	public ReviewAccessException(final String message) {
		super(message);
	}
}
