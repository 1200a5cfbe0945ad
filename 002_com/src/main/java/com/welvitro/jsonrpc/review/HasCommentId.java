/*
 * Mixin exposing a comment id; CommentInfo and RedactCommentRequest extend it.
 */
package com.welvitro.jsonrpc.review;

public interface HasCommentId {
    public Integer getCommentId();
    public void setCommentId(Integer commentId);
}
