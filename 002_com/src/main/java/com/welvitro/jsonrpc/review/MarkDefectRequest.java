package com.welvitro.jsonrpc.review;

/**
 * Request naming a defect by id, with the DefectMarkType to apply and an external name string.
 */
public interface MarkDefectRequest extends HasDefectId {

    public DefectMarkType getDefectMarkType();
    public void setDefectMarkType(DefectMarkType defectMarkType);

    public String getExternalName();
    public void setExternalName(String externalName);
}
