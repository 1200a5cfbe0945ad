/*
 * Sends single review-conversation operations to the server, one batch per call. Each public
 * method opens a new batch and adds the session's metadata and authenticate requests to it. It
 * then adds one review call through a ReviewService built over that same batch and sends the
 * batch. The two create methods read the new id from the call's result object only after
 * sendBatch, and the class holds no state of its own between calls.
 */
package com.welvitro.collaborator.json.api.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasCommentId;
import com.welvitro.collaborator.json.interfaces.review.conversation.HasDefectId;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewCommentRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.request.ReviewDefectRequest;
import com.welvitro.collaborator.json.interfaces.review.conversation.response.ReviewLocation;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class ChatApi extends AbstractApi {
    public ChatApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Adds acceptReviewConversation for the given location to a fresh batch and sends it; nothing
     * is returned to the caller.
     */
    public void acceptConversation(ReviewLocation reviewLocation) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        // The metadata and authenticate requests are added before any review call, so they come
        // ahead of it in the batch.
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.acceptReviewConversation(reviewLocation);
        sendBatch(batch);
    }

    public Integer createComment(ReviewCommentRequest reviewCommentRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        // Keep getCommentId after sendBatch: the result comes from a call on the batch-bound
        // service, and the batch has not been sent when this line runs.
        HasCommentId result = service.createReviewComment(reviewCommentRequest);
        sendBatch(batch);
        return result.getCommentId();
    }

    public Integer createDefect(ReviewDefectRequest reviewDefectRequest) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        // As in createComment, the defect id is read from the result only after the batch has been
        // sent.
        HasDefectId result = service.createReviewDefect(reviewDefectRequest);
        sendBatch(batch);
        return result.getDefectId();
    }

    /**
     * Same flow as acceptConversation, with markReviewConversationRead as the single review call.
     */
    public void markConversationRead(ReviewLocation reviewLocation) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.markReviewConversationRead(reviewLocation);
        sendBatch(batch);
    }
}
