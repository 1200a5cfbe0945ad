/*
 * Adapts a pull request event to the shared pull-request-payload interface. The JSON resource
 * object binds straight to the pull request, and the repository and username are read from it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;

public class AzureGitPullRequestPayload extends AzurePayload implements RemoteSystemPullRequestPayload {

    @JsonProperty("resource")
    private AzureGitPullRequest pullRequest;

    @Override
    public AzureGitRepository getRepository() {
        return pullRequest.getRepository();
    }

    @Override
    public String getUsername() {
        // The username is the pull request creator's; a missing createdBy raises
        // NullPointerException here.
        return pullRequest.getCreatedBy().getUsername();
    }

    @Override
    public AzureGitPullRequest getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(AzureGitPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }
}
