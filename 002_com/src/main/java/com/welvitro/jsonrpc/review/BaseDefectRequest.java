/*
 * Extends BaseCommentRequest with a list of CustomField entries, so each defect request extending
 * it also carries comment text.
 */
package com.welvitro.jsonrpc.review;

import java.util.List;

public interface BaseDefectRequest extends BaseCommentRequest {

    public List<CustomField> getCustomFields();
    public void setCustomFields(List<CustomField> customFields);
}
