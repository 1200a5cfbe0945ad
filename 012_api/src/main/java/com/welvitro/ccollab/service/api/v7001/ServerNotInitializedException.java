package com.welvitro.ccollab.service.api.v7001;

/**
 * The server has not been initialized yet; the message says what is missing.
 */
public class ServerNotInitializedException extends ServiceRuntimeException {
	private static final long serialVersionUID = 1L;

	public ServerNotInitializedException() {
	}

	public ServerNotInitializedException(String message) {
		super(message);
	}
}
