/*
 * Describes one defect log record: a DefectSummary tied to a file path and a file version id, with
 * a current Locator plus a separate origin Locator and original version id.
 */
package com.welvitro.collaborator.json.interfaces.review.response;

import com.welvitro.collaborator.json.interfaces.review.conversation.DefectSummary;
import com.welvitro.collaborator.json.interfaces.review.conversation.Locator;

public interface DefectLogEntry {

    public DefectSummary getDefectSummary();

    public void setDefectSummary(DefectSummary summary);

    public Integer getFileVersionId();

    public void setFileVersionId(Integer versionId);

    public String getFilePath();

    public void setFilePath(String path);

    public Locator getLocator();

    public void setLocator(Locator locator);

    /**
     * The origin locator and original version id are kept apart from the current ones, so a record
     * can hold both positions at once.
     */
    public Locator getOriginLocator();

    public void setOriginLocator(Locator locator);

    public Integer getOriginalFileVersionId();

    public void setOriginalFileVersionId(Integer versionId);

}
