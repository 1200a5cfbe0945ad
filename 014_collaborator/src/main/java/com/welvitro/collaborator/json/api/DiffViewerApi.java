/*
 * Hands the ConnectionOptions it was given to ConversationsApi and VersionsApi, so both use the
 * same server, login and settings as this object. Neither field is set until its accessor is first
 * called.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.json.api.diffviewer.ConversationsApi;
import com.welvitro.collaborator.json.api.diffviewer.VersionsApi;

/**
 * Entry point for the diff viewer. The sub-APIs are created on first request and reused
 * afterwards.
 */
public class DiffViewerApi extends AbstractApi {
    private ConversationsApi conversationsApi = null;
    private VersionsApi versionsApi = null;

    /**
     * Keeps the options by reference, as every AbstractApi does.
     */
    public DiffViewerApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    public ConversationsApi conversationsApi() {
        if (conversationsApi == null) {
            conversationsApi = new ConversationsApi(getConnectionOptions());
        }
        return conversationsApi;
    }

    public VersionsApi versionsApi() {
        if (versionsApi == null) {
            versionsApi = new VersionsApi(getConnectionOptions());
        }
        return versionsApi;
    }
}
