/*
 * Binds a push block as a list of changes, each with its commits and its old and new ref state.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import java.util.List;

public class BitbucketPush {
    private List<BitbucketChange> changes;

    public List<BitbucketChange> getChanges() {
        return changes;
    }

    public void setChanges(List<BitbucketChange> changes) {
        this.changes = changes;
    }
}
