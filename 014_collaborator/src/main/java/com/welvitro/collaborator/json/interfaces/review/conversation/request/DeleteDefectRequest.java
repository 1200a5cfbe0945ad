/*
 * Request that carries only the defect identifier inherited from HasDefectId.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.conversation.HasDefectId;

public interface DeleteDefectRequest extends HasDefectId {
}
