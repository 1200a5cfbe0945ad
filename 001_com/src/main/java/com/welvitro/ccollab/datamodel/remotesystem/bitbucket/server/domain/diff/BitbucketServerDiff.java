/*
 * Models one file's diff as a source file, a destination file and an ordered list of hunks. The
 * comment lookups read its hunks and its path.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

import java.util.List;

public class BitbucketServerDiff {

    private BitbucketServerDiffFile source;
    private BitbucketServerDiffFile destination;

    private List<BitbucketServerHunk> hunks;

    public BitbucketServerDiffFile getSource() {
        return source;
    }

    public void setSource(BitbucketServerDiffFile source) {
        this.source = source;
    }

    public BitbucketServerDiffFile getDestination() {
        return destination;
    }

    public void setDestination(BitbucketServerDiffFile destination) {
        this.destination = destination;
    }

    public List<BitbucketServerHunk> getHunks() {
        return hunks;
    }

    public void setHunks(List<BitbucketServerHunk> hunks) {
        this.hunks = hunks;
    }

    public String getPath() {
        // Prefers the destination path and falls back to the source path only when destination is
        // null. If both are null, this throws NullPointerException.
        return destination == null ? source.getPath() : destination.getPath();
    }
}
