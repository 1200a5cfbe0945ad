/*
 * Integration exception built from a message alone, so its response code is 0 and its log level is
 * ERROR.
 */
package com.welvitro.ccollab.datamodel.remotesystem;

public class RemoteSystemInformationException extends RemoteSystemIntegrationException {

    public RemoteSystemInformationException(String message) {
        super(message);
    }

}
