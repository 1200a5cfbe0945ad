/*
 * One row of a file's change table: column values, current and previous version ids, change type,
 * local and accepted flags, and display mode.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public interface IFileChangeData {
  List<String> getColumnValues();

  Integer getCurrentVersionId();

  Integer getPreviousVersionId();

  ChangeType getChangeType();

  Boolean isLocal();

  Boolean isAccepted();

  DiffViewerDisplayMode getDiffViewerDisplayMode();

}
