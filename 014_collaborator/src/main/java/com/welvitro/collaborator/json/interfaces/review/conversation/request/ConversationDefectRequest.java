/*
 * Pairs defect text and custom fields with the location members inherited from
 * ConversationLocation.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.ConversationLocation;

public interface ConversationDefectRequest extends BaseDefectRequest, ConversationLocation {
}
