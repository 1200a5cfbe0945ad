/*
 * Builds an IOException from an HTTP response status. It keeps the status line and, for 403
 * responses only, the reason taken from FORBIDDEN_REASON_HEADER. The constructor is private, so
 * create is the only way to get an instance; create reads the method's status line and header and
 * passes both in.
 */
package com.welvitro.ccollab.client;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.lang.StringUtils;

public class HttpClientResponseException extends IOException {

	/**
	 * Header in Forbidden (403) response with detailed reason.
	 */
	public static final String FORBIDDEN_REASON_HEADER = "X-Smart-Bear-Forbidden-Reason";

	private static final int HTTP_SC_FORBIDDEN = 403;

	private final StatusLine statusLine;
	private final String forbiddenReason;
	
	private HttpClientResponseException ( StatusLine statusLine, String forbiddenReason) {
		// The message is the status line plus a space plus the reason, with a null reason turned
		// into empty text, so a non-403 message ends in a trailing space.
		super ( statusLine.toString() + " " + StringUtils.defaultString( forbiddenReason ) );
		this.statusLine = statusLine;
		this.forbiddenReason = forbiddenReason;
	}
	
	public int getStatusCode () {
		return statusLine.getStatusCode();
	}
	
	public String getForbiddenReason () {
		return forbiddenReason;
	}
	
	public boolean isForbidden () {
		return HTTP_SC_FORBIDDEN == getStatusCode();
	}
	
	/**
	 * Create HttpClientResponseException from HttpMethod.
	 * Read headers for details.
	 * 
	 * @return the HttpClientResponseException. 
	 */
	public static HttpClientResponseException create ( HttpMethod method ) throws IOException  {
		final StatusLine statusLine = method.getStatusLine();
		final String forbiddenReason;
		if ( HTTP_SC_FORBIDDEN == statusLine.getStatusCode() ) {
			final Header header = method.getResponseHeader( FORBIDDEN_REASON_HEADER );
			// For a 403 the reason is never null and is empty when the header is absent. Other
			// codes keep null, so getForbiddenReason tells the two cases apart.
			forbiddenReason = ( null == header ) ? "" : StringUtils.defaultString( header.getValue() );
		} else {
			forbiddenReason = null;
		}
		return new HttpClientResponseException( statusLine, forbiddenReason );
	}
}
