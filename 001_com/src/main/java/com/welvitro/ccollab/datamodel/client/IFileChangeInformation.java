/*
 * A table of a file's changes, with column headers, one data row per change and a settable default
 * row.
 */
package com.welvitro.ccollab.datamodel.client;

import java.util.List;

public interface IFileChangeInformation {
  List<String> getColumns();

  List<IFileChangeData> getFileChangeDataList();

  void setDefaultItemIndex(Integer index);

  int getItemsCount();

  IFileChangeData getDefaultChangedData();

}
