/*
 * Wraps a failed commons-httpclient response in an IOException that carries its status line and,
 * for status 403, the reason taken from a dedicated response header. The private constructor means
 * instances come only from create, which reads the status and header from the executed method.
 */
package com.welvitro.ccollab.client;

import java.io.IOException;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpMethod;
import org.apache.commons.httpclient.StatusLine;
import org.apache.commons.lang.StringUtils;

/**
 * This class represents an HTTP error response. Contains HTTP status code
 * and, in case this is FORBIDDEN response, also the reason why access has
 * been denied.
 */
public class HttpClientResponseException extends IOException {
    private HttpClientResponseException(StatusLine statusLine, String forbiddenReason) {
        // The message is the status line text followed by the forbidden reason, which adds nothing
        // when the reason is null.
        super(statusLine.toString() + StringUtils.defaultString(forbiddenReason));
        this.statusLine = statusLine;
        this.forbiddenReason = forbiddenReason;
    }

    public int getStatusCode() {
        return statusLine.getStatusCode();
    }

    public String getForbiddenReason() {
        return forbiddenReason;
    }

    public boolean isForbidden() {
        return HTTP_SC_FORBIDDEN == getStatusCode();
    }

    public static HttpClientResponseException create(HttpMethod method) throws IOException {
        StatusLine statusLine = method.getStatusLine();
        String forbiddenReason;
        if (HTTP_SC_FORBIDDEN == statusLine.getStatusCode()) {
            Header responseHeader = method.getResponseHeader(FORBIDDEN_REASON_HEADER);
            // A 403 with no header or a null header value gets an empty reason instead of null, so
            // the reason is non-null exactly for forbidden responses.
            forbiddenReason = null == responseHeader ? "" : StringUtils.defaultString(responseHeader.getValue());
        } else {
            forbiddenReason = null;
        }
        return new HttpClientResponseException(statusLine, forbiddenReason);
    }

    public final static String FORBIDDEN_REASON_HEADER = "X-Smart-Bear-Forbidden-Reason";

    private final StatusLine statusLine;
    private final String forbiddenReason;
    private final static int HTTP_SC_FORBIDDEN = 403;
}
