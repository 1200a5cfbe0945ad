package com.welvitro.jsonrpc.review;

/**
 * One defect log row: a DefectSummary, the file version id and path, its Locator, and the origin
 * Locator with the original file version id. The current and original positions are kept as
 * separate pairs of version id and locator, so both can be reported for one defect.
 */
public interface DefectLogEntry {
    public DefectSummary getDefectSummary();
    public void setDefectSummary(DefectSummary defectSummary);

    public Integer getFileVersionId();
    public void setFileVersionId(Integer fileVersionId);

    public String getFilePath();
    public void setFilePath(String filePath);

    public Locator getLocator();
    public void setLocator(Locator locator);

    public Locator getOriginLocator();
    public void setOriginLocator(Locator originLocator);

    public Integer getOriginalFileVersionId();
    public void setOriginalFileVersionId(Integer originalFileVersionId);
}
