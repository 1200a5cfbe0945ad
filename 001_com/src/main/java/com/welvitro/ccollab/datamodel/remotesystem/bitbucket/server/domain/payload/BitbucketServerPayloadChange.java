/*
 * Plain bean for one entry of a push payload's changes. The ref reuses the pull request ref type
 * for branch, head commit and repository, and the old and new commit hashes and the change type
 * sit beside it. Each field has one getter and one setter.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.BitbucketServerRepositoryDump;

/**
 * One ref change of a push: the branch, its old and new head, and the type (ADD, UPDATE, DELETE).
 */
public class BitbucketServerPayloadChange {
    private BitbucketServerRepositoryDump ref;
    private String fromHash;
    private String toHash;
    /**
     * Kept as the raw string from the payload, so callers compare it with the literal names;
     * nothing here checks it against the three listed values.
     */
    private String type;

    public BitbucketServerRepositoryDump getRef() {
        return ref;
    }

    public void setRef(BitbucketServerRepositoryDump ref) {
        this.ref = ref;
    }

    public String getFromHash() {
        return fromHash;
    }

    public void setFromHash(String fromHash) {
        this.fromHash = fromHash;
    }

    public String getToHash() {
        return toHash;
    }

    public void setToHash(String toHash) {
        this.toHash = toHash;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }
}
