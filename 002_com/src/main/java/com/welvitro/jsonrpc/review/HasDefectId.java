/*
 * Mixin exposing a defect id, extended by DefectInfo and the defect edit, delete and mark
 * requests.
 */
package com.welvitro.jsonrpc.review;

public interface HasDefectId {
    public Integer getDefectId();
    public void setDefectId(Integer defectId);
}
