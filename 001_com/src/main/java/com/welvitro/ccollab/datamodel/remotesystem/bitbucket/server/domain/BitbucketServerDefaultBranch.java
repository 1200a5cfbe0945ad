/*
 * Holds only the display id of a repository's default branch.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

public class BitbucketServerDefaultBranch {
    private String displayId;

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }
}
