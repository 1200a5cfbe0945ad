/*
 * Root of the comment requests, holding only the comment text; the location interfaces are mixed
 * in beside it.
 */
package com.welvitro.jsonrpc.review;

public interface BaseCommentRequest {
    public String getComment();
    public void setComment(String comment);
}
