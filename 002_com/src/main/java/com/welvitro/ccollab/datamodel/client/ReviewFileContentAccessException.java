/*
 * Checked exception carrying only a message; the private no-argument constructor stops callers
 * from creating one without a message.
 */
package com.welvitro.ccollab.datamodel.client;

public class ReviewFileContentAccessException extends Exception {
	private static final long serialVersionUID = -7859682469785664082L;

	/**
	 * No default constructor
	 */
	@SuppressWarnings("unused")
	private ReviewFileContentAccessException() {

	}

	/**
	 * Constructor
	 * 
	 * @param message
	 *            the message
	 */
	public ReviewFileContentAccessException(final String message) {
		super(message);
	}
}
