/*
 * Mixin exposing a boxed Integer review id, extended by many of the requests and records here.
 */
package com.welvitro.jsonrpc.review;

public interface HasReviewId {
    public Integer getReviewId();
    public void setReviewId(Integer reviewId);
}
