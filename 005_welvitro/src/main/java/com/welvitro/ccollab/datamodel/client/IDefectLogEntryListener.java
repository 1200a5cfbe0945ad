/*
 * Callbacks for a new file version id or locator on a defect log entry.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.ILocator;

public interface IDefectLogEntryListener {
    void fileVersionIdChanged(IDefectLogEntry defectLogEntry, Integer newVersionId);

    void locatorChanged(IDefectLogEntry defectLogEntry, ILocator newLocator);
}
