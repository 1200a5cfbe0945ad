/*
 * A runtime exception for failures in reaching the server, tagged with a ConnectionErrorType that
 * callers can branch on instead of parsing the message.
 */
package com.welvitro.ccollab.client;

import com.welvitro.CollabClientRuntimeException;

public class CollabClientServerConnectivityException extends CollabClientRuntimeException {

    public enum ConnectionErrorType {
        ACCESSED_SERVER_MACHINE_BUT_COLLAB_SERVER_NOT_RUNNING,
        COLLAB_SERVER_HOST_NOT_FOUND,
        PROXY_SERVER_HOST_NOT_FOUND,
        NOT_AUTHORIZED,
        DATABASE_NOT_AVAILABLE,
        DATABASE_NOT_INITIALIZED,
        DATABASE_NEEDS_UPGRADE,
        DATABASE_NEEDS_UPGRADE_BUT_NOT_LICENSED,
        UNSUPPORTED_PROTOCOL,
        OLD_SERVER,
        INCOMPATIBLE_CLIENT,
        NOT_COLLAB_SERVER,
        HTTP_ERROR_STATUS,
        NO_URL,
        NETWORK_TIMEOUT,
        SOAP_CLIENT_SERVER,
        JSON_CLIENT_SERVER
    }

    /**
     * Set once in each constructor and never changed, so getErrorType returns the type the thrower
     * chose.
     */
    private final ConnectionErrorType errorType;

    public CollabClientServerConnectivityException(ConnectionErrorType errorType, String message, Throwable e)
    {
        super(message, e);
        this.errorType = errorType;
    }

    /**
     * Same as the constructor above but without a cause, for errors raised directly rather than
     * wrapped.
     */
    public CollabClientServerConnectivityException(ConnectionErrorType errorType, String message) {
        super(message);
        this.errorType = errorType;
    }


    public ConnectionErrorType getErrorType() {
        return errorType;
    }
}
