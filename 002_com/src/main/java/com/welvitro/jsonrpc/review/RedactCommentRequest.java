package com.welvitro.jsonrpc.review;

/**
 * Request carrying only a comment id, inherited from HasCommentId.
 */
public interface RedactCommentRequest extends HasCommentId {
}
