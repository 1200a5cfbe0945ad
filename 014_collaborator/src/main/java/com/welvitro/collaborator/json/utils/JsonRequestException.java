/*
 * Checked exception for a JSON API error reply, or for a reply whose result count does not match
 * the batched commands.
 */
package com.welvitro.collaborator.json.utils;

public class JsonRequestException extends Exception {

	private static final long serialVersionUID = 1L;
    public static final String AUTHENTICATION_FAILED = "AuthenticationFailed";
    public static final String INVALID_AUTHENTICATION = "InvalidAuthentication";
    public static final String MISSING_JSON = "MissingJSON";
    public static final String INVALID_TICKET = "Your ticket is invalid";

	public JsonRequestException(String message) {
		super(message);
	}

	public JsonRequestException(String message, Exception e) {
		super(message, e);
	}
}
