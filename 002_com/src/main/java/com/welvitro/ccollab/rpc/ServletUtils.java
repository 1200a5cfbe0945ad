package com.welvitro.ccollab.rpc;

import java.security.Principal;
import java.text.MessageFormat;

import javax.mail.internet.ContentDisposition;
import javax.mail.internet.ParameterList;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * Nice stuff for servlets that the HttpServletResponse methods apparently don't
 * handle.
 */
public final class ServletUtils {

	/**
	 * 1000*60*60*24*7 = 604,800,000 ms. This is computed in int and fits, because it is below
	 * 2^31.
	 */
	private static final long MILLIS_PER_WEEK = 1000 * 60 * 60 * 24 * 7;
    
	public static void setNoCache(HttpServletResponse response) {
		// A date in the past marks the response as already expired.
		response.setHeader("Expires", "Tue, 31 Dec 1997 23:59:59 GMT");
		response.setHeader("Pragma", "private");
		response.setHeader("Cache-Control", "private");
		response.addHeader("Cache-Control", "must-revalidate");
	}
	
	public static void setPrivateCache(HttpServletResponse response) {
		response.setHeader("Pragma", "private");
		response.setHeader("Cache-Control", "private");
		// Lets private caches keep the response for one week from now.
		response.setDateHeader("Expires", System.currentTimeMillis() + MILLIS_PER_WEEK);
	}
	
	/**
	 * Set the Content-Disposition header to the given 'attachment' value,
	 * making sure to do stuff like encoding a UTF-8 filename.
	 */
	public static void setAttachment(HttpServletResponse response, String filename) {
		response.setHeader("Content-Disposition", encodeContentDisposition("attachment", filename));
	}
	
	/**
	 * Encodes a disposition header value, escaping things like UTF-8 filenames. 
	 */
	public static String encodeContentDisposition(String disposition, String filename) {
        ParameterList pl = new ParameterList();
        // Passing a charset lets JavaMail write non-ASCII names in the encoded filename form
        // instead of raw bytes.
        pl.set("filename", filename, "UTF-8");
        ContentDisposition cd = new ContentDisposition(disposition, pl);
        return cd.toString();
	}
	
	public static String getDebugString(HttpServletRequest request) {
	    // A request without a principal prints "null" for it.
	    Principal userPrincipal = request.getUserPrincipal();
	    return MessageFormat.format(
	            "url: {0}\nquery: {1}\nremote address: {2}\nremote host: {3}\nremote user: {4}\nuser principal: {5}",
	            request.getRequestURI(), request.getQueryString(), request.getRemoteAddr(),
	            request.getRemoteHost(), request.getRemoteUser(), userPrincipal == null ? null : userPrincipal.getName());
	}
}
