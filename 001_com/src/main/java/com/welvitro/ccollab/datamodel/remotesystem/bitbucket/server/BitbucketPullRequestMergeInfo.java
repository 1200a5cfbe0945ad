/*
 * Carries the conflicted flag that getPullRequestMergeInfo reads from a pull request's merge
 * endpoint.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

public class BitbucketPullRequestMergeInfo {
    private boolean conflicted;

    public boolean isConflicted() {
        return conflicted;
    }

    public void setConflicted(boolean conflicted) {
        this.conflicted = conflicted;
    }
}
