/*
 * Pairs comment text with the location members inherited from ConversationLocation.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.ConversationLocation;

public interface ConversationCommentRequest extends BaseCommentRequest, ConversationLocation {
}
