/*
 * Holds a token, ids as a single String rather than a list, and a nullable Boolean enabled-only
 * flag.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public interface RemoteSystemIntegrationsRequest {
    String getToken();

    void setToken(String token);

    String getIds();

    void setIds(String ids);

    void setEnabledOnly(Boolean enabledOnly);

    Boolean isEnabledOnly();
}
