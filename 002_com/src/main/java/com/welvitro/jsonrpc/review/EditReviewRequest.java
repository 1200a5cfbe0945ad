package com.welvitro.jsonrpc.review;

/**
 * BaseReview properties plus a review id; unlike CreateReviewRequest, it has no creator field.
 */
public interface EditReviewRequest extends BaseReview, HasReviewId {
}
