/*
 * Adds and removes group templates, either one at a time or all at once, and sets a default,
 * returning a SuccessResponse for each call. Every method follows the same steps. It builds a
 * fresh BatchRequest and adds the metadata and authentication requests through a SessionService on
 * that batch. It then makes one GroupService call and keeps the SuccessResponse it returns, runs
 * sendBatch, and only after that returns the response. No batch or response is kept between calls.
 */
package com.welvitro.collaborator.json.api.adminsettings.groups;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateAddAllRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateAddRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateDefaultRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveAllRequest;
import com.welvitro.collaborator.json.interfaces.group.request.TemplateRemoveRequest;
import com.welvitro.collaborator.json.interfaces.group.response.SuccessResponse;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.admin.GroupService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class TemplateApi extends AbstractApi {

    /**
     * Package-private access means code outside adminsettings.groups cannot construct a
     * TemplateApi directly and must get one from a class in this package.
     */
    TemplateApi(ConnectionOptions options) {
        super(options);
    }

    /**
     * Session metadata and authentication are added before the group call, so they come first in
     * the batch.
     */
    public SuccessResponse add(TemplateAddRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService groupService = JsonUtils.create(GroupService.class, batch);
        // The response comes from the GroupService call, but it is returned only after sendBatch
        // below, so callers never receive it before the batch has been sent.
        final SuccessResponse response = groupService.addTemplate(request);
        // If sendBatch throws, the exception leaves the method and the held response is never
        // returned.
        sendBatch(batch);
        return response;
    }

    /**
     * This follows the same steps as add, using the add-all request; only the GroupService method
     * differs.
     */
    public SuccessResponse addAll(TemplateAddAllRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService groupService = JsonUtils.create(GroupService.class, batch);
        final SuccessResponse response = groupService.addAllTemplates(request);
        sendBatch(batch);
        return response;
    }

    /**
     * Removing one template is built the same way: session requests first, then the group call,
     * then sendBatch.
     */
    public SuccessResponse remove(TemplateRemoveRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService groupService = JsonUtils.create(GroupService.class, batch);
        final SuccessResponse response = groupService.removeTemplate(request);
        sendBatch(batch);
        return response;
    }

    /**
     * This is the counterpart of addAll, and its response is again returned only after the batch
     * is sent.
     */
    public SuccessResponse removeAll(TemplateRemoveAllRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService groupService = JsonUtils.create(GroupService.class, batch);
        final SuccessResponse response = groupService.removeAllTemplates(request);
        sendBatch(batch);
        return response;
    }

    /**
     * The request goes to GroupService.setDefault inside a new batch, so nothing from earlier
     * calls on this object is included.
     */
    public SuccessResponse setDefault(TemplateDefaultRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService groupService = JsonUtils.create(GroupService.class, batch);
        final SuccessResponse response = groupService.setDefault(request);
        sendBatch(batch);
        return response;
    }
}
