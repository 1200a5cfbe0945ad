/*
 * An IOException that also carries the numeric response code, so callers catching I/O failures can
 * read it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket;

import java.io.IOException;

public class BitbucketApiException extends IOException {

	private int responseCode;

	public BitbucketApiException(String message, Integer responseCode) {
		super(message);
		this.responseCode = responseCode;
	}

	public int getResponseCode() {
		return responseCode;
	}

}
