/*
 * Represents a Bitbucket Cloud error response as an IOException carrying the HTTP status and the
 * parsed error body, which is null when the body could not be read as JSON. isFileNotFound reports
 * whether that body's message starts with the FILE_NOT_FOUND prefix. It returns false when the
 * error, its nested error or the message is missing.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas;

import java.io.IOException;

public class BitbucketSaasException extends IOException {

	public static final String FILE_NOT_FOUND = "No such file or directory:";
	private int responseCode;
	private BitbucketSaasError error;

	public BitbucketSaasException(String message, Integer responseCode, BitbucketSaasError error) {
		super(message);
		this.responseCode = responseCode;
		this.error = error;
	}

	public int  getResponseCode() {
		return responseCode;
	}

	public BitbucketSaasError getError() {
		return error;
	}

	public boolean isFileNotFound() {
		return error != null
				&& error.getError() != null
				&& error.getError().getMessage() != null
				&& error.getError().getMessage().startsWith(FILE_NOT_FOUND);
	}
}
