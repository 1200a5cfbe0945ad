package com.welvitro.collaborator.json.services.admin;

import com.welvitro.collaborator.json.interfaces.triggers.request.SVNTriggerReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TFSTriggerReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TriggerCreateReviewRequest;
import com.welvitro.collaborator.json.interfaces.triggers.request.TriggerFindReviewsByIdRequest;
import com.welvitro.collaborator.json.interfaces.triggers.response.TFSTriggerReviewsByIdResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerCreateReviewResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerReviewsByIdResponse;
import com.welvitro.collaborator.json.interfaces.triggers.response.TriggerUpdateChangesResponse;

/**
 * An interface of a trigger service.
 */
public interface TriggerService {

    /**
     * Finds Collaborator reviews and assigns them to SVN revisions.
     *
     * @param request will be processed
     * @return a response with results
     */
    TriggerReviewsByIdResponse findSVNReviewsById(SVNTriggerReviewsByIdRequest request);

    /**
     * Extracts all Collaborator review ids from changeset description and returns them as
     * a comma-separated string.
     *
     * @param request will be processed
     * @return a response with comma separated review ids
     */
    TFSTriggerReviewsByIdResponse findTFSReviewsById(TFSTriggerReviewsByIdRequest request);

    /**
     * Finds Collaborator reviews and assigns them to revisions.
     *
     * @param request will be processed
     * @return a response with results
     */
    TriggerReviewsByIdResponse findReviews(TriggerFindReviewsByIdRequest request);

    /**
     * Loads a review, update changelist number.
     *
     * @param request will be processed
     * @return a response with AdminReview
     */
    TriggerUpdateChangesResponse updateChangelist(TriggerFindReviewsByIdRequest request);

    /**
     * Creates a new review.
     *
     * @param request will be processed
     * @return a response with ReviewId
     */
    TriggerCreateReviewResponse createReview(TriggerCreateReviewRequest request);
}
