/*
 * Describes a defect on a client file. Its origin version id, content MD5 and locator place it in
 * the file's content.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IClientFileDefect extends IVersionLocatable {
  IClientFile getFile();

  int getDefectId();

  @Override
  Integer getOriginVersionId();

  @Override
  String getOriginVersionContentMD5();

  @Override
  ILocator getOriginLocator();

  String getText();

  DefectState getState();

}
