/*
 * Adapts a work item deletion event to the shared work-item-payload interface, binding the JSON
 * resource object straight to the work item.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.workitem.AzureWorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemWorkItemPayload;

public class AzureWorkItemDeletePayload extends AzurePayload implements RemoteSystemWorkItemPayload {

    @JsonProperty("resource") private AzureWorkItem workItem;

    @Override
    public AzureWorkItem getWorkItem() {
        return workItem;
    }

    public void setWorkItem(AzureWorkItem workItem) {
        this.workItem = workItem;
    }

    @Override
    public RemoteSystemToken getRemoteSystemToken() {
        // This is always AZURE_GIT, whatever the payload contains.
        return RemoteSystemToken.AZURE_GIT;
    }

    @Override
    public AzureGitRepository getRepository() {
        // A work item event carries no repository here, so this is always null and callers must
        // handle that.
        return null;
    }
}
