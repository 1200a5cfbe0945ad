package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

/**
 * Short commit reference of a list response; the details are loaded by id.
 */
public class AzureGitCommitId {
    private String commitId;

    public String getCommitId() {
        return commitId;
    }

    public void setCommitId(String commitId) {
        this.commitId = commitId;
    }
}
