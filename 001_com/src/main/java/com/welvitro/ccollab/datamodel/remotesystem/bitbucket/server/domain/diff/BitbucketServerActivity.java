/*
 * Holds a list of activity values and finds where a given comment sits, by walking each value's
 * diff through its hunks, segments and lines until a line lists the comment id.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

import com.welvitro.collections.Pair;

import java.util.List;

public class BitbucketServerActivity {
    private List<BitbucketServerActivityValue> values;

    public List<BitbucketServerActivityValue> getValues() {
        return values;
    }

    public void setValues(List<BitbucketServerActivityValue> values) {
        this.values = values;
    }

    /**
     * Returns the path and line number of the first line whose comment ids contain commentId, or
     * null if no line matches. The values list and each diff's hunk, segment and line lists must
     * be non-null.
     */
    public Pair<String, Integer> getCommentPathAndLine(String commentId) {
        for (BitbucketServerActivityValue value : values) {
            // Values without a diff are skipped instead of failing.
            if (value.getDiff() != null) {
                for (BitbucketServerHunk hunk : value.getDiff().getHunks()) {
                    for (BitbucketServerSegment segment : hunk.getSegments()) {
                        for (BitbucketServerLine line : segment.getLines()) {
                            if (line.getCommentIds() != null && line.getCommentIds().contains(commentId)) {
                                return new Pair(value.getDiff().getPath(), line.getLineNumber());
                            }
                        }
                    }
                }
            }
        }

        return null;
    }
}
