/*
 * Holds the resource object of a work item update: the work item id as a string and the revised
 * work item, which AzureWorkItemUpdatePayload returns as its work item.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem;

public class AzureWorkItemResource {

    private String workItemId;
    private AzureWorkItem revision;

    public String getWorkItemId() {
        return workItemId;
    }

    public void setWorkItemId(String workItemId) {
        this.workItemId = workItemId;
    }

    public AzureWorkItem getRevision() {
        return revision;
    }

    public void setRevision(AzureWorkItem revision) {
        this.revision = revision;
    }
}
