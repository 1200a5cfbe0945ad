/*
 * Adapts a push event to the shared push-payload interface, reading the pusher, repository, branch
 * and head hash from the nested push resource and its single ref update. Every getter is
 * JsonIgnore'd, so none is treated as a JSON property.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;

public class AzureGitPushPayload extends AzurePayload implements RemoteSystemPushPayload {

    private AzurePushResource resource;

    public AzurePushResource getResource() {
        return resource;
    }

    public void setResource(AzurePushResource resource) {
        this.resource = resource;
    }

    @Override
    @JsonIgnore
    public String getUsername() {
        return resource.getPushedBy().getUsername();
    }

    @Override
    @JsonIgnore
    public AzureGitRepository getRepository() {
        return resource.getRepository();
    }

    @Override
    @JsonIgnore
    public String getBranch() {
        // Removing every 0 leaves an empty string only when the new object id is all zeros or
        // empty, and that case returns null. A single other character keeps the id and goes on to
        // the name checks.
        if (resource.getRefUpdates().getNewObjectId().replace("0", "").isEmpty()) {
            // Delete branch notification
            return null;
        }

        String fullBranchName = resource.getRefUpdates().getName();

        // Branch refs keep the whole name after the prefix: "refs/heads/feature/x" gives "feature/x".
        if (fullBranchName.startsWith("refs/heads/")) {
            return fullBranchName.substring("refs/heads/".length());
        }

        // For other refs only the last path segment is kept.
        if (fullBranchName.contains("/")) {
            String[] splitted = fullBranchName.split("/");
            // For example, refs/tags/v1 gives v1. Because split drops trailing empty strings, a/
            // gives a, and a name made only of slashes gives a zero-length array and so null.
            return (splitted.length > 0) ? splitted[splitted.length - 1] : null;

        } else
            return resource.getRefUpdates().getName();
    }

    @Override
    @JsonIgnore
    public String getHeadHash() {
        // This is returned unchanged and is not checked for deletion, unlike getBranch.
        return resource.getRefUpdates().getNewObjectId();
    }

    @JsonIgnore
    public String getPushId() {
        return resource.getPushId();
    }

}
