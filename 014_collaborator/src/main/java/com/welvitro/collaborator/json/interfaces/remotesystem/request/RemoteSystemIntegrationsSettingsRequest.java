/*
 * Groups three nullable Boolean settings: remote system logging, group sync, and whether users may
 * configure remote systems. The getter names keep the is prefix after get.
 */
package com.welvitro.collaborator.json.interfaces.remotesystem.request;

public interface RemoteSystemIntegrationsSettingsRequest {
    Boolean getIsRemoteSystemLoggingEnabled();

    void setIsRemoteSystemLoggingEnabled(Boolean isRemoteSystemLoggingEnabled);

    Boolean getIsGroupSyncEnabled();

    void setIsGroupSyncEnabled(Boolean isGroupSyncEnabled);

    Boolean getAllowUsersToConfigureRemoteSystems();

    void setAllowUsersToConfigureRemoteSystems(Boolean allowUsersToConfigureRemoteSystems);
}
