/*
 * Holds the two parts of a comment event's resource object, the comment and its pull request,
 * which AzureGitPullRequestCommentedPayload reads through. These are plain accessors, and neither
 * value is checked for null.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitPullRequest;

public class AzureGitCommentResource {

    private AzureGitPullRequestComment comment;
    private AzureGitPullRequest pullRequest;


    public AzureGitPullRequest getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(AzureGitPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }

    public AzureGitPullRequestComment getComment() {
        return comment;
    }

    public void setComment(AzureGitPullRequestComment comment) {
        this.comment = comment;
    }
}
