package com.welvitro.jsonrpc.review;

/**
 * Location subtype identified by a conversation id; Conversation and the conversation comment and
 * defect requests extend it.
 */
public interface ConversationLocation extends Location {
    public Integer getConversationId();
    public void setConversationId(Integer conversationId);
}
