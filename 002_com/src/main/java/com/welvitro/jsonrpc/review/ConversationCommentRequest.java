/*
 * Comment request addressed to a conversation: comment text plus a conversation id.
 */
package com.welvitro.jsonrpc.review;

public interface ConversationCommentRequest extends BaseCommentRequest, ConversationLocation { }
