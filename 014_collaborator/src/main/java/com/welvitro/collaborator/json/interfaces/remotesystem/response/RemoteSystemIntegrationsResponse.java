/*
 * Wraps a list of RemoteSystem records as its only property; each record carries an id, token,
 * title, config and type.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.response;

import com.welvitro.collaborator.json.interfaces.remotesystem.RemoteSystem;

import java.util.List;

public interface RemoteSystemIntegrationsResponse {
    List<RemoteSystem> getRemoteSystemIntegrations();

    void setRemoteSystemIntegrations(List<RemoteSystem> remoteSystemIntegrations);
}
