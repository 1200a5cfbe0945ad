package com.welvitro.ccollab.service.api.v7001;

/**
 * A service call failed in a way its signature does not declare; the message says why.
 */
public class ServiceRuntimeException extends RuntimeException {
	private static final long serialVersionUID = 1L;

	public ServiceRuntimeException() {
	}

	public ServiceRuntimeException(String message) {
		super(message);
	}

	public ServiceRuntimeException(Throwable cause) {
		super(cause);
	}
}
