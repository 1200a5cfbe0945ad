/*
 * Extends the comment contract so a request carries comment text plus a list of CustomField
 * values.
 */
package com.welvitro.collaborator.json.interfaces.review.conversation.request;

import com.welvitro.collaborator.json.interfaces.review.request.CustomField;

import java.util.List;

public interface BaseDefectRequest extends BaseCommentRequest {

	List<CustomField> getCustomFields();

	void setCustomFields(List<CustomField> customFields);
}
