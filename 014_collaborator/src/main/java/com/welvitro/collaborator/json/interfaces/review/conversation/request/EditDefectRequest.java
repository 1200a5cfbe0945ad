/*
 * Combines defect comment text and custom fields with the identifier of the target defect.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.HasDefectId;

public interface EditDefectRequest extends BaseDefectRequest, HasDefectId {
}
