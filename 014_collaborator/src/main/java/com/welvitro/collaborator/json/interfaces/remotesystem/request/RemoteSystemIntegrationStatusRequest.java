/*
 * Pairs a remote system token with a Boolean status; since Boolean is a wrapper, the status may be
 * null.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public interface RemoteSystemIntegrationStatusRequest {
    String getRemoteSystemToken();

    void setRemoteSystemToken(String remoteSystemToken);

    Boolean getStatus();

    void setStatus(Boolean status);
}
