/*
 * One hunk of a file diff. It is an ordered list of segments that the comment lookups walk line by
 * line.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

import java.util.List;

public class BitbucketServerHunk {

    private List<BitbucketServerSegment> segments;

    public List<BitbucketServerSegment> getSegments() {
        return segments;
    }

    public void setSegments(List<BitbucketServerSegment> segments) {
        this.segments = segments;
    }
}
