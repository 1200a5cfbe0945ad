/*
 * Comment request located by a label string on a version location.
 */
package com.welvitro.jsonrpc.review;

public interface LabelCommentRequest extends BaseCommentRequest, LabelLocation  {}
