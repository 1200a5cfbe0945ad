package com.welvitro.jsonrpc;

import com.welvitro.jsonrpc.triggers.SVNTriggerReviewsByIdRequest;
import com.welvitro.jsonrpc.triggers.TriggerCreateReviewRequest;
import com.welvitro.jsonrpc.triggers.TriggerCreateReviewResponse;
import com.welvitro.jsonrpc.triggers.TriggerFindReviewsByIdRequest;
import com.welvitro.jsonrpc.triggers.TriggerReviewsByIdResponse;
import com.welvitro.jsonrpc.triggers.TriggerUpdateChangesResponse;

/**
 * This service allows to create reviews from SCMs includes the main webservices hooks for SCM
 * providers. Should not be called by end users except debugging purposes
 *
 */
public interface TriggerService {

   /**
    *  @param request The object called SVNTriggerReviewsByIdRequest
    */
   TriggerReviewsByIdResponse findSVNReviewsById(SVNTriggerReviewsByIdRequest request);

   /**
    *  @param request The object called TriggerFindReviewsByIdRequest
    */
   TriggerReviewsByIdResponse findReviews(TriggerFindReviewsByIdRequest request);

   /**
    * Updates an existing review.
    *
    * @param request changelistId get triggered.
    */
   TriggerUpdateChangesResponse updateChangelist(TriggerFindReviewsByIdRequest request);

   /**
    * Adds a new review.
    *
    * @param request changelistId get triggered.
    */
   TriggerCreateReviewResponse createReview(TriggerCreateReviewRequest request);

}
