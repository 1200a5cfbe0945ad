/*
 * Moves a review between phases and states: annotate, cancel, uncancel, reject, reopen, finish and
 * wait. Each method builds its request from the given review id and any extra value, then runs the
 * shared sequence. It creates a batch, adds metadata and authenticate requests through a
 * batch-bound SessionService, makes one ReviewService call on that batch and sends it. finish and
 * wait both fill a ReviewPhaseRequest with reviewId and an until activity type but call different
 * service methods. No method returns a value.
 */
package com.welvitro.collaborator.json.api.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.request.MoveReviewToAnnotatePhaseRequest;
import com.welvitro.collaborator.json.interfaces.review.request.RejectReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewActivityType;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewPhaseRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class PhaseStateApi extends AbstractApi {
    public PhaseStateApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Wraps reviewId in a MoveReviewToAnnotatePhaseRequest and queues moveReviewToAnnotatePhase.
     */
    public void annotate(int reviewId) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        MoveReviewToAnnotatePhaseRequest request = JsonUtils.create(MoveReviewToAnnotatePhaseRequest.class);
        request.setReviewId(reviewId);
        service.moveReviewToAnnotatePhase(request);
        sendBatch(batch);
    }

    /**
     * Builds a bare HasReviewId request and queues cancel; uncancel sends the same kind of request
     * to the opposite call.
     */
    public void cancel(int reviewId) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        HasReviewId request = JsonUtils.create(HasReviewId.class);
        request.setReviewId(reviewId);

        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.cancel(request);
        sendBatch(batch);
    }

    /**
     * Sets reviewId and until on a ReviewPhaseRequest and queues finishReviewPhase; until is
     * passed through without a check, so a null value reaches the request unchanged.
     */
    public void finish(int reviewId, ReviewActivityType until) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);
        ReviewPhaseRequest request = JsonUtils.create(ReviewPhaseRequest.class);
        request.setReviewId(reviewId);
        request.setUntil(until);
        reviewService.finishReviewPhase(request);

        sendBatch(batch);
    }

    /**
     * Carries the caller's reason text in a RejectReviewRequest next to reviewId and queues
     * reject.
     */
    public void reject(int reviewId, String reason) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        // The request is filled before the ReviewService is created, but only the service call is
        // made on the batch, so this order does not change the batch contents.
        RejectReviewRequest request = JsonUtils.create(RejectReviewRequest.class);
        request.setReviewId(reviewId);
        request.setReason(reason);
        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.reject(request);

        sendBatch(batch);
    }

    /**
     * Same shape as cancel, with reopen as the single review call.
     */
    public void reopen(int reviewId) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        HasReviewId request = JsonUtils.create(HasReviewId.class);
        request.setReviewId(reviewId);
        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.reopen(request);

        sendBatch(batch);
    }

    /**
     * Undoes cancel through the uncancel service call, using the same HasReviewId request shape.
     */
    public void uncancel(int reviewId) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        HasReviewId request = JsonUtils.create(HasReviewId.class);
        request.setReviewId(reviewId);
        ReviewService service = JsonUtils.create(ReviewService.class, batch);
        service.uncancel(request);

        sendBatch(batch);
    }

    /**
     * Because its parameter types differ from Object's wait methods, this is a separate overload
     * and does not replace them. It builds the same ReviewPhaseRequest as finish but queues
     * waitOnPhase instead of finishReviewPhase.
     */
    public void wait(int reviewId, ReviewActivityType until) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewService reviewService = JsonUtils.create(ReviewService.class, batch);

        ReviewPhaseRequest request = JsonUtils.create(ReviewPhaseRequest.class);
        request.setReviewId(reviewId);
        request.setUntil(until);

        reviewService.waitOnPhase(request);

        sendBatch(batch);
    }
}
