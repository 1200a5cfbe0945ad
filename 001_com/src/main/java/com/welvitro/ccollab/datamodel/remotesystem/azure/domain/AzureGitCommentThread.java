/*
 * Holds a comment thread sent to a pull request: a list of comments and a status string that
 * starts as "1".
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import java.util.ArrayList;
import java.util.List;

public class AzureGitCommentThread {

    /**
     * The comments list already exists here, because field initializers run before the constructor
     * body even though they are declared below it.
     */
    public AzureGitCommentThread(String comment) {
        comments.add(new AzureGitThreadComment(comment));
    }

    private List<AzureGitThreadComment> comments = new ArrayList<>();
    private String status = "1";


    public List<AzureGitThreadComment> getComments() {
        return comments;
    }

    public void setComments(List<AzureGitThreadComment> comments) {
        this.comments = comments;
    }

    public String getStatus() {
        return status;
    }

    public void setStatus(String status) {
        this.status = status;
    }

    public AzureGitCommentThread() {
    }
}
