/*
 * Ties a defect to its review summary and to the file, file version and locator it is logged
 * against.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.ILocator;

/**
 * Defect Log Entry in Review Summary
 */
public interface IDefectLogEntry {
    IReviewSummary getReviewSummary();

    IDefect getDefect();

    /**
     * Returns a boxed Integer, which, unlike an int, can hold null.
     */
    Integer getFileVersionId();

    String getFilePath();

    IReviewSummaryFile getFile();

    ILocator getLocator();

    void addDefectLogEntryListener(IDefectLogEntryListener listener);

    void removeDefectLogEntryListener(IDefectLogEntryListener listener);
}
