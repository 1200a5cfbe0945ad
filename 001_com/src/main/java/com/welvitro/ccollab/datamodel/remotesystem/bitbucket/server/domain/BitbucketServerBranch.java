/*
 * Holds a Bitbucket Server branch, its display name and metadata; the behind count is read through
 * the ahead/behind provider.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

public class BitbucketServerBranch {
    private String displayId;
    private BitBucketServerBranchMetadata metadata;

    public BitBucketServerBranchMetadata getMetadata() {
        return metadata;
    }

    public void setMetadata(BitBucketServerBranchMetadata metadata) {
        this.metadata = metadata;
    }

    public String getDisplayId() {
        return displayId;
    }

    public void setDisplayId(String displayId) {
        this.displayId = displayId;
    }

    /**
     * Returns null when the metadata or its ahead/behind provider is absent; otherwise returns the
     * provider's behind count.
     */
    public Integer getCommitsBehind() {
        if (metadata == null || metadata.getAheadBehindMetadataProvider() == null) {
            return null;
        }
        return getMetadata().getAheadBehindMetadataProvider().getBehind();
    }
}
