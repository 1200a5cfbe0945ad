/*
 * IOException raised for failed HTTP exchanges, built either by wrapping a lower-level exception
 * or by create from a server response. For a 403 response it also records the reason header the
 * server sent.
 */
package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.CollabHttpClient;

import java.io.IOException;

import org.apache.commons.lang.StringUtils;
import org.apache.http.Header;

public class HttpClientResponseException extends IOException {
	public static final String FORBIDDEN_REASON_HEADER = "X-Smart-Bear-Forbidden-Reason";
	private static final int HTTP_SC_FORBIDDEN = 403;

	private CollabHttpClient.ResponseInfo responseInfo;
	private String forbiddenReason;

	private HttpClientResponseException(CollabHttpClient.ResponseInfo responseInfo, String forbiddenReason) {
		super(responseInfo.getResponseBody() + " " + forbiddenReason);
		this.responseInfo = responseInfo;
		this.forbiddenReason = forbiddenReason;
	}

	public HttpClientResponseException(Exception e) {
		super(e);
	}

	/**
	 * Needs an instance built by create, because the wrapping constructor leaves responseInfo
	 * unset.
	 */
	public int getStatusCode() {
		return responseInfo.getStatus();
	}

	public String getForbiddenReason() {
		return forbiddenReason;
	}

	public boolean isForbidden() {
		return HTTP_SC_FORBIDDEN == getStatusCode();
	}

	public static HttpClientResponseException create(CollabHttpClient.ResponseInfo responseInfo) throws IOException {
		String forbiddenReason;
		// forbiddenReason is null for any status other than 403 and an empty string for a 403
		// without the header, so callers can tell "not forbidden" from "forbidden with no reason
		// given".
		if( responseInfo.getStatus() == HTTP_SC_FORBIDDEN ) {
			Header header = responseInfo.getFirstHeader( HttpClientResponseException.FORBIDDEN_REASON_HEADER );
			forbiddenReason = null == header ? "" : StringUtils.defaultString( header.getValue() );
		} else {
			forbiddenReason = null;
		}

		return new HttpClientResponseException(responseInfo, forbiddenReason);
	}
}
