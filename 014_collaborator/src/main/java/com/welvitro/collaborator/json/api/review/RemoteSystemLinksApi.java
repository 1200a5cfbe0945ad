/*
 * Adds, removes and refreshes links between a review and a remote system, one batch per call. Each
 * method creates a batch, adds metadata and authenticate requests through a batch-bound
 * SessionService, then passes the caller's RemoteSystemLinkRequest unchanged to one ReviewService
 * call on the same batch and sends it. The three methods differ only in which service call they
 * make and return nothing.
 */
package com.welvitro.collaborator.json.api.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.review.request.RemoteSystemLinkRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class RemoteSystemLinksApi extends AbstractApi {
    public RemoteSystemLinksApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Queues addRemoteSystemLink after the session requests; the request object is not checked or
     * changed here.
     */
    public void addRemoteSystemLink(RemoteSystemLinkRequest request) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.addRemoteSystemLink(request);
        sendBatch(batch);
    }

    /**
     * Queues removeRemoteSystemLink with the same request type that add uses, so one request shape
     * serves every link operation.
     */
    public void removeRemoteSystemLink(RemoteSystemLinkRequest request) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.removeRemoteSystemLink(request);
        sendBatch(batch);
    }

    /**
     * Queues refreshRemoteSystemLink; like the other two methods, it sends a new batch with its
     * own metadata and authenticate requests each time.
     */
    public void refreshRemoteSystemLink(RemoteSystemLinkRequest request) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.refreshRemoteSystemLink(request);
        sendBatch(batch);
    }
}
