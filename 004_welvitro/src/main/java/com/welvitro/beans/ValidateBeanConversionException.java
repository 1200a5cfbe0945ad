package com.welvitro.beans;

/**
 * Thrown when a text value cannot be converted to the type of the bean property it is meant for.
 */
public class ValidateBeanConversionException extends Exception {
	private static final long serialVersionUID = 1L;

	public ValidateBeanConversionException(String message) {
		super(message);
	}

	public ValidateBeanConversionException(String message, Throwable cause) {
		super(message, cause);
	}
}
