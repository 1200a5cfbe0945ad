/*
 * Holds token, title and config strings; it has no id, unlike the edit and delete requests, which
 * inherit one.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public interface RemoteSystemIntegrationCreateRequest {
    String getToken();

    void setToken(String token);

    String getTitle();

    void setTitle(String title);

    String getConfig();

    void setConfig(String config);
}
