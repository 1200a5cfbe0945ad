/*
 * Request carrying only a review id, inherited from HasReviewId.
 */
package com.welvitro.jsonrpc.review;

public interface DeleteReviewRequest extends HasReviewId {
}
