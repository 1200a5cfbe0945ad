/*
 * Holds the outcome of an authorization attempt, a password and a success flag, with setters that
 * return this so calls can be chained.
 */
package com.welvitro.ccollab.client;

public final class AuthorizationResponseInfo {
	private String password = null;
	private boolean isSuccess = false;

	public String getPassword() {
		return password;
	}

	public AuthorizationResponseInfo setPassword( String password ) {
		this.password = password;
		return this;
	}

	public boolean getIsSuccess() {
		return isSuccess;
	}

	public AuthorizationResponseInfo setIsSuccess(boolean isSuccess) {
		this.isSuccess = isSuccess;
		return this;
	}

}
