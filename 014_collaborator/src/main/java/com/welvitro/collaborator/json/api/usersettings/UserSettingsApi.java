/*
 * Serves as the entry point for user-settings calls: it hands out the account, permission and
 * subscription API objects and fetches the calling user's own information. Each sub-API is built
 * lazily on first request from the options returned by getConnectionOptions and then reused.
 * getSelfUser follows the same batch sequence as the sub-APIs: session metadata, authentication,
 * one user call, send.
 */
package com.welvitro.collaborator.json.api.usersettings;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.UserService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class UserSettingsApi extends AbstractApi {
    /**
     * Each field stays null until its accessor is first called; after that the accessor returns
     * the same instance every time.
     */
    private AccountApi accountApi = null;
    private PermissionsApi permissionsApi = null;
    private ReviewSubscriptionsApi reviewSubscriptionsApi = null;
    private FileSubscriptionsApi fileSubscriptionsApi = null;
    private TemplateSubscriptionsApi templateSubscriptionsApi = null;
    
    public UserSettingsApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }
    
    public AccountApi accountApi() {
        if (accountApi == null) {
            accountApi = new AccountApi(getConnectionOptions());
        }
        return accountApi;
    }
    
    public PermissionsApi permissionsApi() {
        if (permissionsApi == null) {
            permissionsApi = new PermissionsApi(getConnectionOptions());
        }
        return permissionsApi;
    }
    
    public ReviewSubscriptionsApi reviewSubscriptionsApi() {
        if (reviewSubscriptionsApi == null) {
            reviewSubscriptionsApi = new ReviewSubscriptionsApi(getConnectionOptions());
        }
        return reviewSubscriptionsApi;
    }
    
    public FileSubscriptionsApi fileSubscriptionsApi() {
        if (fileSubscriptionsApi == null) {
            fileSubscriptionsApi = new FileSubscriptionsApi(getConnectionOptions());
        }
        return fileSubscriptionsApi;
    }
    
    public TemplateSubscriptionsApi templateSubscriptionsApi() {
        if (templateSubscriptionsApi == null) {
            templateSubscriptionsApi = new TemplateSubscriptionsApi(getConnectionOptions());
        }
        return templateSubscriptionsApi;
    }
    
    /**
     * Returns information about the user making the call.
     */
    public UserInfo getSelfUser() throws CollabClientException {
        BatchRequest batchRequest = createBatchRequest();

        SessionService sessionService = JsonUtils.create( SessionService.class, batchRequest );
        addMetadataRequest( sessionService );
        // Authentication is queued ahead of the self-user call, since that call is made on behalf
        // of the caller.
        addAuthenticateRequest( sessionService );

        UserService userService = JsonUtils.create( UserService.class, batchRequest );
        // The call takes no arguments, so no user is named in it; the returned UserInfo is handed
        // back only after sendBatch completes without throwing.
        UserInfo response = userService.getSelfUser();
 
        sendBatch( batchRequest );
        return response;
    }
}
