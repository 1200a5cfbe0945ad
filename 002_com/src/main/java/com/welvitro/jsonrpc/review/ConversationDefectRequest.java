/*
 * Defect request addressed to a conversation: custom fields, comment text and a conversation id.
 */
package com.welvitro.jsonrpc.review;

public interface ConversationDefectRequest extends BaseDefectRequest, ConversationLocation { }
