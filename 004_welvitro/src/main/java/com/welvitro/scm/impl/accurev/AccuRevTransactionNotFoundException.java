package com.welvitro.scm.impl.accurev;

import com.welvitro.cmdline.ScmCommunicationException;

/**
 * Thrown when a requested transaction can't be found on the server.
 */
public class AccuRevTransactionNotFoundException extends ScmCommunicationException {
	/**
	 * Extends ScmCommunicationException, so handlers for communication failures also catch a
	 * missing transaction.
	 */
	public AccuRevTransactionNotFoundException(String message) {
		super(message);
	}
}
