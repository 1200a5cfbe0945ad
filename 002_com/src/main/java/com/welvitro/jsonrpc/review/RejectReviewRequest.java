package com.welvitro.jsonrpc.review;

/**
 * Request pairing a review id with a reason string.
 */
public interface RejectReviewRequest extends HasReviewId {
    public String getReason();
    public void setReason(String reason);
}
