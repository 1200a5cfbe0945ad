/*
 * Bean for one comment in an Azure thread, holding its content and a numeric commentType.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

/**
 * Comment of a thread; commentType 1 is a text comment.
 */
public class AzureGitThreadComment {
    private String content;
    /**
     * Defaults to 1, so both constructors produce a text comment unless setCommentType changes it.
     */
    private int commentType = 1;

    public AzureGitThreadComment() {
    }

    public AzureGitThreadComment(String content) {
        this.content = content;
    }

    public String getContent() {
        return content;
    }

    public void setContent(String content) {
        this.content = content;
    }

    public int getCommentType() {
        return commentType;
    }

    public void setCommentType(int commentType) {
        this.commentType = commentType;
    }
}
