/*
 * Holds the commits that arrive under values in a Bitbucket Server commit list response.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import java.util.List;

public class BitbucketServerCommitList {
    private List<BitbucketServerCommit> values;

    public List<BitbucketServerCommit> getValues() {
        return values;
    }

    public void setValues(List<BitbucketServerCommit> values) {
        this.values = values;
    }
}
