/*
 * Gives access to UserSettingsApi, which is built on first call with this object's
 * ConnectionOptions and reused afterwards, so it uses the login set there.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.json.api.usersettings.UserSettingsApi;

/**
 * Entry point for the calling user's own data.
 */
public class UserApi extends AbstractApi {
    private UserSettingsApi settingsApi = null;

    public UserApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    public UserSettingsApi settingsApi() {
        if (settingsApi == null) {
            settingsApi = new UserSettingsApi(getConnectionOptions());
        }
        return settingsApi;
    }
}
