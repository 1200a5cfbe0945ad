/*
 * Sends create, delete and edit requests for a group's file pattern subscriptions, each as one
 * batch. Each method queues two session requests (through addMetadataRequest and
 * addAuthenticateRequest), then the single group service call, and then sends the batch. None of
 * the methods keeps state between calls.
 */
package com.welvitro.collaborator.json.api.adminsettings.groups;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionCreateRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionDeleteRequest;
import com.welvitro.collaborator.json.interfaces.group.request.FilePatternSubscriptionEditRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.admin.GroupService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

/**
 * File pattern subscription changes for a group. Each method builds its own batch and sends it once, so
 * no batch is shared between calls.
 */
public class FileSubscriptionsApi extends AbstractApi {

    /**
     * The options are handed straight to AbstractApi, and this class adds no fields of its own.
     */
    public FileSubscriptionsApi(ConnectionOptions options) {
        super(options);
    }

    public void create(FilePatternSubscriptionCreateRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        // The two session requests are queued before the group service is created over the same
        // batch, so they come ahead of the group call in it.
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService service = JsonUtils.create(GroupService.class, batch);
        // This call on the service built over the batch adds the command to the batch, and its
        // result is not read here.
        service.createFilePatternSubscription(request);
        // A CollabClientException from sending reaches the caller unchanged.
        sendBatch(batch);
    }

    public void delete(FilePatternSubscriptionDeleteRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService service = JsonUtils.create(GroupService.class, batch);
        // The order is the same as in create, with only the group call swapped for deletion.
        service.deleteFilePatternSubscription(request);
        sendBatch(batch);
    }

    /**
     * Same batch shape as create, calling editFilePatternSubscription.
     */
    public void edit(FilePatternSubscriptionEditRequest request) throws CollabClientException {
        final BatchRequest batch = createBatchRequest();
        final SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        final GroupService service = JsonUtils.create(GroupService.class, batch);
        // The session requests are again queued ahead of this call, as in create and delete.
        service.editFilePatternSubscription(request);
        sendBatch(batch);
    }
}
