package com.welvitro.jsonrpc.review;

/**
 * Request carrying only a defect id, inherited from HasDefectId.
 */
public interface DeleteDefectRequest extends HasDefectId {
}
