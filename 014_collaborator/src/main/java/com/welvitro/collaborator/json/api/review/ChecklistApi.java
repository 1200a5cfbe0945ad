/*
 * Adds, removes and updates review checklists, each in its own batch. getReviewService does the
 * shared setup: a batch-bound SessionService adds metadata and authenticate requests, then a
 * ReviewService on the same batch is returned for the one checklist call. addChecklist and
 * removeChecklist both go through processChecklist, which chooses the service call from an action
 * string.
 */
package com.welvitro.collaborator.json.api.review;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.json.api.AbstractApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.interfaces.review.ReviewChecklistItem;
import com.welvitro.collaborator.json.interfaces.review.request.ReviewChecklistRequest;
import com.welvitro.collaborator.json.services.SessionService;
import com.welvitro.collaborator.json.services.review.ReviewService;
import com.welvitro.collaborator.json.utils.BatchRequest;
import com.welvitro.collaborator.json.utils.JsonUtils;

public class ChecklistApi extends AbstractApi {
    /**
     * Action keys for processChecklist; they are compared ignoring case.
     */
    private static final String ACTION_ADD = "add";
    private static final String ACTION_REMOVE = "remove";

    public ChecklistApi(ConnectionOptions connectionOptions) {
        super(connectionOptions);
    }

    /**
     * Must be called with the batch that will be sent, so the session requests and the later
     * review call all travel in the same batch.
     */
    private ReviewService getReviewService(BatchRequest batch) {
        SessionService sessionService = JsonUtils.create(SessionService.class, batch);
        addMetadataRequest(sessionService);
        addAuthenticateRequest(sessionService);
        return JsonUtils.create(ReviewService.class, batch);
    }

    public void setChecklistItemStatus(ReviewChecklistItem request) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        ReviewService service = getReviewService(batch);
        service.setChecklistItemStatus(request);
        sendBatch(batch);
    }

    /**
     * Picks addChecklist or removeChecklist by action, ignoring case; any other value, null
     * included, matches neither branch, and the batch is still sent holding only the session
     * requests.
     */
    private void processChecklist(ReviewChecklistRequest request, String action) throws CollabClientException {
        BatchRequest batch = createBatchRequest();
        ReviewService service = getReviewService(batch);
        if (ACTION_ADD.equalsIgnoreCase(action)) {
            service.addChecklist(request);
        } else if (ACTION_REMOVE.equalsIgnoreCase(action)) {
            service.removeChecklist(request);
        }
        sendBatch(batch);
    }

    public void addChecklist(ReviewChecklistRequest request) throws CollabClientException {
        processChecklist(request, ACTION_ADD);
    }

    public void removeChecklist(ReviewChecklistRequest request) throws CollabClientException {
        processChecklist(request, ACTION_REMOVE);
    }
}
