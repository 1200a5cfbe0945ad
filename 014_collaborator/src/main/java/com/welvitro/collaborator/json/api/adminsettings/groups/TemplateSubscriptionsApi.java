/*
 * Sends create, delete and edit requests for group template subscriptions. Each method starts a
 * new BatchRequest, adds metadata and authentication requests through a SessionService on it, adds
 * a single GroupService call, and sends the batch. The class holds no state of its own, and its
 * methods return nothing.
 */
package com.welvitro.collaborator.json.api.adminsettings.groups;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateSubscriptionEditRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.admin.GroupService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class TemplateSubscriptionsApi extends AbstractApi {

    /**
     * Passes the options to AbstractApi, which provides the batch helpers used by every method
     * here.
     */
    public TemplateSubscriptionsApi(ConnectionOptions options) {
        super(options);
    }

    /**
     * Metadata and authentication come before the subscription call in the batch; delete and edit
     * keep the same order.
     */
    public void create(TemplateSubscriptionCreateRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService service = JsonUtils.create(GroupService.class, batch);
        service.createTemplateSubscription(request);
        // Nothing is read back after sending, so the caller sees the outcome only as normal return
        // or an exception.
        sendBatch(batch);
    }

    /**
     * The delete request uses the same batch steps as create; only the GroupService method
     * changes.
     */
    public void delete(TemplateSubscriptionDeleteRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService service = JsonUtils.create(GroupService.class, batch);
        service.deleteTemplateSubscription(request);
        sendBatch(batch);
    }

    public void edit(TemplateSubscriptionEditRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService service = JsonUtils.create(GroupService.class, batch);
        service.editTemplateSubscription(request);
        sendBatch(batch);
    }
}
