package com.welvitro.jsonrpc.review;

/**
 * Comment request at a line location: comment text plus a line number.
 */
public interface LineCommentRequest extends BaseCommentRequest, LineLocation { }
