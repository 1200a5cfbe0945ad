/*
 * Finds and copies reviews through the JSON API, with one round trip per method. Each method
 * builds a fresh batch and queues a metadata and an authentication request on a batch-bound
 * SessionService. It then fills an unbound request bean and queues the review call on a
 * batch-bound ReviewService. Only after sending the batch does it read the result, since the
 * result object has nothing behind it until then.
 */
package com.welvitro.collaborator.json.api.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.review.HasReviewId;
import com.welvitro.collaborator.json.interfaces.review.request.CopyReviewRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewFindByIdRequest;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewsFindByTextRequest;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewInfo;
import com.welvitro.collaborator.json.interfaces.review.response.ReviewsFindResponse;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

import java.util.List;

/**
 * Finding and copying reviews. Each method sends one batch holding the session requests and the
 * review call.
 */
public class UtilitiesApi extends AbstractApi {
    public UtilitiesApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Copies a review and returns the id of the new review.
     */
    public int copyReview(int reviewId, String title, Boolean copyCustomFields, Boolean copyParticipants,
            Boolean copyParticipantCustomFields, Boolean copyMaterials, Boolean copyRemoteSystemLinks,
            Boolean copySubcriptions) throws CollabClientException {
        // A new batch per call means no request or result carries over from one call to the next.
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        // The boxed Boolean flags are copied as given, so a null flag reaches the request as null
        // rather than false.
        CopyReviewRequest request = JsonUtils.create(CopyReviewRequest.class);
        request.setReviewId(reviewId);
        request.setTitle(title);
        request.setCopyCustomFields(copyCustomFields);
        request.setCopyParticipants(copyParticipants);
        request.setCopyParticipantCustomFields(copyParticipantCustomFields);
        request.setCopyMaterials(copyMaterials);
        request.setCopyRemoteSystemLinks(copyRemoteSystemLinks);
        request.setCopySubcriptions(copySubcriptions);
        // copy only queues the request here; result has no review id until the batch has been
        // sent.
        HasReviewId result = JsonUtils.create(ReviewService.class, batch).copy(request);
        sendBatch(batch);
        // The new review's id is read only now, after sendBatch, which is why the send comes
        // before this line.
        return result.getReviewId();
    }

    /**
     * Fetches one review by id with the same session requests queued ahead of it, and returns the
     * ReviewInfo once the batch is sent.
     */
    public ReviewInfo findReviewById(int reviewId) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewFindByIdRequest request = JsonUtils.create(ReviewFindByIdRequest.class);
        request.setReviewId(reviewId);
        ReviewInfo result = JsonUtils.create(ReviewService.class, batch).findReviewById(request);
        sendBatch(batch);
        return result;
    }

    /**
     * @param findPlace where to search, a key of the server's find places
     */
    public List<ReviewInfo> findReviews(String searchText, String customFieldName, int findPlace)
            throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);

        ReviewsFindByTextRequest request = JsonUtils.create(ReviewsFindByTextRequest.class);
        request.setSearchText(searchText);
        request.setCustomFieldName(customFieldName);
        // The find place key is forwarded unchanged; its meaning is defined by the server.
        request.setFindPlace(findPlace);
        ReviewsFindResponse result = JsonUtils.create(ReviewService.class, batch).findReviews(request);
        sendBatch(batch);
        // The review list is unwrapped from the find response only after the send.
        return result.getReviews();
    }
}
