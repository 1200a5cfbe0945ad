/*
 * IOException for failed remote-system calls, which may also carry an HTTP status or a log level.
 * Callers such as RemoteSystemTrigger log it at getLogLevel, which falls back to ERROR when no
 * level was given. responseCode stays 0 unless the Integer constructor is used.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

import com.welvitro.logging.LogLevel;

import java.io.IOException;

public class RemoteSystemIntegrationException extends IOException {

    private int responseCode;

    private LogLevel logLevel;

    public RemoteSystemIntegrationException(String message) {
        super(message);
    }

    public RemoteSystemIntegrationException(String message, LogLevel logLevel) {
        super(message);
        this.logLevel = logLevel;
    }

    public RemoteSystemIntegrationException(String message, Integer responseCode) {
        super(message);
        this.responseCode = responseCode;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public LogLevel getLogLevel() {
        return logLevel == null ? LogLevel.ERROR : logLevel;
    }

}
