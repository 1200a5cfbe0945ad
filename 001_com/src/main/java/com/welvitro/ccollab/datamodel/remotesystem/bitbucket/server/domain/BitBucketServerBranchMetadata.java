/*
 * Holds the metadata of a Bitbucket Server branch as Jackson maps it; only the ahead/behind entry
 * is kept.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

public class BitBucketServerBranchMetadata {
    /**
     * The entry is read only under this full provider key; BitbucketServerBranch.getCommitsBehind
     * takes its behind count from it.
     */
    @JsonProperty("com.atlassian.bitbucket.server.bitbucket-branch:ahead-behind-metadata-provider")
    private BitbucketServerBranchAheadBehindMetadataProvider aheadBehindMetadataProvider;

    public BitbucketServerBranchAheadBehindMetadataProvider getAheadBehindMetadataProvider() {
        return aheadBehindMetadataProvider;
    }

    public void setAheadBehindMetadataProvider(BitbucketServerBranchAheadBehindMetadataProvider aheadBehindMetadataProvider) {
        this.aheadBehindMetadataProvider = aheadBehindMetadataProvider;
    }
}
