/*
 * Places one defect in a review summary's defect log. It gives the file path and version id with
 * the current locator, plus the origin version id and locator.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.client.listener.IDefectLogEntryListener;

public interface IDefectLogEntry {
  IReviewSummary getReviewSummary();

  IDefect getDefect();

  Integer getFileVersionId();

  String getFilePath();

  ILocator getLocator();

  ILocator getOrigin();

  Integer getOriginFileVersionId();

  void addDefectLogEntryListener(IDefectLogEntryListener listener);

  void removeDefectLogEntryListener(IDefectLogEntryListener listener);
}
