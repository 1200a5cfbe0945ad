/*
 * Reports a rejected login as a NOT_AUTHORIZED connectivity error whose message names the login.
 */
package com.welvitro.ccollab.client;

public class CollabClientLoginCredentialsInvalidException extends
        CollabClientServerConnectivityException {
    private static final long serialVersionUID = 6432844154124149750L;


    public CollabClientLoginCredentialsInvalidException(String login) {
        // A null login shows up as "(null)" in the message, because Java string concatenation
        // turns null into "null".
        super(ConnectionErrorType.NOT_AUTHORIZED, "Invalid username (" + login + ") or password.");
    }

}
