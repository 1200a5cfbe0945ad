package com.welvitro.jsonrpc.review;

/**
 * Defect request addressed by defect id, carrying comment text and custom fields but no location.
 */
public interface EditDefectRequest extends BaseDefectRequest, HasDefectId {
}
