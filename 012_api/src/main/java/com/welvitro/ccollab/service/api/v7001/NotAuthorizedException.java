package com.welvitro.ccollab.service.api.v7001;

/**
 * The call has no valid login ticket or user; the client must log in again.
 */
public class NotAuthorizedException extends ServiceRuntimeException {
	private static final long serialVersionUID = 1L;

	public NotAuthorizedException() {
	}

	public NotAuthorizedException(String message) {
		super(message);
	}
}
