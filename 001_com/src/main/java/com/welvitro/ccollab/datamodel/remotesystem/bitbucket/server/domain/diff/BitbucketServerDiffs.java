/*
 * Holds a list of file diffs and finds which file and line carry a given comment id, searching
 * diffs, hunks, segments and lines in order.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

import com.welvitro.collections.Pair;

import java.util.List;

public class BitbucketServerDiffs {

    private List<BitbucketServerDiff> diffs;

    public List<BitbucketServerDiff> getDiffs() {
        return diffs;
    }

    public void setDiffs(List<BitbucketServerDiff> diffs) {
        this.diffs = diffs;
    }

    /**
     * Returns the first match as a path and line-number pair, or null. Unlike the activity lookup,
     * it has no null check on a diff, so the diffs list and every hunk, segment and line list must
     * be non-null.
     */
    public Pair<String, Integer> getCommentPathAndLine(String commentId) {
        for (BitbucketServerDiff diff : diffs) {
            for (BitbucketServerHunk hunk : diff.getHunks()) {
                for (BitbucketServerSegment segment : hunk.getSegments()) {
                    for (BitbucketServerLine line : segment.getLines()) {
                        if (line.getCommentIds() != null && line.getCommentIds().contains(commentId)) {
                            return new Pair(diff.getPath(), line.getLineNumber());
                        }
                    }
                }
            }
        }

        return null;
    }

}
