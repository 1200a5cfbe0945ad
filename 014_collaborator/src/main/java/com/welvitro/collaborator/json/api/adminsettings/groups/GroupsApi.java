/*
 * Hands its ConnectionOptions to four subscription and template sub-APIs and also sends one group
 * call itself through addChild. addChild builds its batch in the same shape as
 * FileSubscriptionsApi. It queues the metadata request if enabled, then an authentication request
 * from the login ticket or password, then the GroupService call, and sends them all at once. The
 * authentication request therefore comes before the group call in the same batch.
 */
package com.welvitro.collaborator.json.api.adminsettings.groups;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.group.request.ChildAddRequest;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.admin.GroupService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * Group administration. The sub-APIs are created on first request and reused afterwards.
 */
public class GroupsApi extends AbstractApi {
    private ReviewSubscriptionsApi reviewSubscriptionsApi = null;
    private FileSubscriptionsApi fileSubscriptionsApi = null;
    private TemplateSubscriptionsApi templateSubscriptionsApi = null;
    private TemplateApi templateApi = null;

    public GroupsApi(ConnectionOptions options) {
        super(options);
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

    public TemplateApi templateApi() {
        if (templateApi == null) {
            templateApi = new TemplateApi(getConnectionOptions());
        }
        return templateApi;
    }

    /**
     * Makes one group a child of another.
     */
    public SuccessResponse addChild(ChildAddRequest request) throws CollabClientException {
        // A new batch for each call, so two addChild calls never share requests or results.
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        // Queued before addChild so that the authentication request comes before the group call
        // within the batch.
        addAuthenticateRequest(sessionService);
        final GroupService groupService = JsonUtils.create(GroupService.class, batch);
        // The response stays unfilled until sendBatch fills it. It is returned only if the send
        // succeeds; otherwise CollabClientException is thrown.
        final SuccessResponse response = groupService.addChild(request);
        sendBatch(batch);
        return response;
    }
}
