package com.welvitro.jsonrpc.review;

/**
 * Comment request positioned by ReviewLocation and adding only comment text to it.
 */
public interface ReviewCommentRequest extends BaseCommentRequest, ReviewLocation {
}
