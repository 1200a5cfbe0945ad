/*
 * Holds a changeset number together with its work items; workItems stays null until set.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem;

import java.util.List;

public class AzureWorkItemChangeset {
  private int changesetId;
  private List<AzureWorkItem> workItems;

  public int getChangesetId() {
    return changesetId;
  }

  public void setChangesetId(int changesetId) {
    this.changesetId = changesetId;
  }

  public List<AzureWorkItem> getWorkItems() {
    return workItems;
  }

  public void setWorkItems(List<AzureWorkItem> workItems) {
    this.workItems = workItems;
  }
}
