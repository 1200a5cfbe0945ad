/*
 * Adds a conversation id to the empty Location marker interface.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public interface ConversationLocation extends Location {
    Integer getConversationId();

    void setConversationId(Integer conversationId);
}
