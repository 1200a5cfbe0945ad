/*
 * Combines the inherited id with a title and a config string; unlike the create request, it
 * carries no token.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

import com.welvitro.collaborator.json.interfaces.remotesystem.HasRemoteSystemId;

public interface RemoteSystemIntegrationEditRequest extends HasRemoteSystemId {
    String getTitle();

    void setTitle(String title);

    String getConfig();

    void setConfig(String config);
}
