/*
 * A run of lines within a hunk that share one diff type. The comment lookups read only its lines
 * and check each line's comment ids.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

import java.util.List;

public class BitbucketServerSegment {

    /**
     * Whether these lines were added, removed or context.
     */
    private BitbucketServerDiffType type;
    private List<BitbucketServerLine> lines;

    public List<BitbucketServerLine> getLines() {
        return lines;
    }

    public void setLines(List<BitbucketServerLine> lines) {
        this.lines = lines;
    }

    public BitbucketServerDiffType getType() {
        return type;
    }

    public void setType(BitbucketServerDiffType type) {
        this.type = type;
    }
}
