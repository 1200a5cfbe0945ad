/*
 * BaseReview plus a creator string; unlike EditReviewRequest, it carries no review id.
 */
package com.welvitro.jsonrpc.review;

public interface CreateReviewRequest extends BaseReview {

    public String getCreator();
    public void setCreator(String creator);
}
