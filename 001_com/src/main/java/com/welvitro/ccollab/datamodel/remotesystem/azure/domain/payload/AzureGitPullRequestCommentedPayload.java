/*
 * Adapts a comment event to the shared comment-payload interface by reading everything through the
 * nested resource. The repository and pull request come from its pull request, and the username
 * and comment come from its comment.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;

public class AzureGitPullRequestCommentedPayload extends AzurePayload implements RemoteSystemCommentPayload {
    private AzureGitCommentResource resource;

    @Override
    public AzureGitRepository getRepository() {
        // This throws NullPointerException if the resource or its pull request is missing, so
        // setResource must have stored both.
        return resource.getPullRequest().getRepository();
    }


    @Override
    public AzureGitPullRequestComment getComment() {
        return resource.getComment();
    }

    public AzureGitCommentResource getResource() {
        return resource;
    }

    public void setResource(AzureGitCommentResource resource) {
        this.resource = resource;
    }


    @Override
    public String getUsername() {
        // The username is the comment author's, unlike the pull request payload, where it is the
        // creator's.
        return resource.getComment().getAuthor().getUsername();
    }

    @Override
    public AzureGitPullRequest getPullRequest() {
        return resource.getPullRequest();
    }
}
