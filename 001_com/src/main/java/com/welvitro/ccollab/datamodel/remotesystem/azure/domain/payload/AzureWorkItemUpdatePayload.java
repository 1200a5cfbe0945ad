/*
 * Adapts a work item update event to the shared work-item-payload interface. Unlike the delete
 * payload, the work item sits one level down, as the revision inside the resource.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemToken;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemWorkItemPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.PrWorkItem;

public class AzureWorkItemUpdatePayload extends AzurePayload implements RemoteSystemWorkItemPayload {

    private AzureWorkItemResource resource;


    public AzureWorkItemResource getResource() {
        return resource;
    }

    public void setResource(AzureWorkItemResource resource) {
        this.resource = resource;
    }

    @Override
    public PrWorkItem getWorkItem() {
        // This returns the revision, not the id, and a null resource raises NullPointerException.
        return resource.getRevision();
    }

    @Override
    public RemoteSystemToken getRemoteSystemToken() {
        return RemoteSystemToken.AZURE_GIT;
    }

    @Override
    public AzureGitRepository getRepository() {
        // As for deletions, this is always null, and the token is fixed to AZURE_GIT.
        return null;
    }
}
