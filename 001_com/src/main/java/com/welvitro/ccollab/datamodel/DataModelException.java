package com.welvitro.ccollab.datamodel;

/**
 * Base of the exceptions the data model throws when an operation cannot be carried out.
 * The message says why the operation failed.
 */
public class DataModelException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public DataModelException(String message) {
		super(message);
	}

	public DataModelException(String message, Throwable cause) {
		super(message, cause);
	}

	public DataModelException(Throwable cause) {
		super(cause);
	}
}
