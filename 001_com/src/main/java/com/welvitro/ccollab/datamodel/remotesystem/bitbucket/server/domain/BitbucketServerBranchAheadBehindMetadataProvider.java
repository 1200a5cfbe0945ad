package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

/**
 * How many commits a branch is ahead of and behind the default branch.
 */
public class BitbucketServerBranchAheadBehindMetadataProvider {
    private Integer ahead;
    private Integer behind;

    public Integer getAhead() {
        return ahead;
    }

    public void setAhead(Integer ahead) {
        this.ahead = ahead;
    }

    public Integer getBehind() {
        return behind;
    }

    public void setBehind(Integer behind) {
        this.behind = behind;
    }
}
