/*
 * Checked exception thrown when a batch reply reports errors or has the wrong size.
 */
package com.welvitro.jsonrpc.impl;

public class JsonRequestException extends Exception {

	private static final long serialVersionUID = 1L;

	public JsonRequestException(String message) {
		super(message);
	}

}
