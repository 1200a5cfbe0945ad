package com.welvitro.jsonrpc.review;

/**
 * Request holding a review id plus user and type strings, both of which may be null.
 */
public interface ReviewCommentsRequest extends HasReviewId {

    public String getUser();
    public void setUser(String user);

    public String getType();
    public void setType(String type);
}
