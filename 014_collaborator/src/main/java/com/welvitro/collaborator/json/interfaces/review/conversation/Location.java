/*
 * An empty marker interface; ConversationLocation extends it to add a conversation id.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation;

public interface Location {
}
