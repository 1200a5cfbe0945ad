/*
 * Holds one entry of a push's change list as bound by Jackson: the pushed commits, flags for
 * truncation and creation, and the ref state on each side of the update.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;

import java.util.List;

public class BitbucketChange {
    private List<BitbucketSaasCommit> commits;
    /**
     * Both flags are primitive booleans, so a payload that omits either key leaves it false.
     */
    private boolean truncated;
    private boolean created;
    /**
     * Jackson fills base from the JSON key "old" and head from "new". Java callers use the getter
     * names, not the JSON ones.
     */
    @JsonProperty(value = "old")
    private BitbucketRepositoryDump base;
    @JsonProperty(value = "new")
    private BitbucketRepositoryDump head;

    public List<BitbucketSaasCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<BitbucketSaasCommit> commits) {
        this.commits = commits;
    }

    public boolean isTruncated() {
        return truncated;
    }

    public void setTruncated(boolean truncated) {
        this.truncated = truncated;
    }

    public BitbucketRepositoryDump getBase() {
        return base;
    }

    public void setBase(BitbucketRepositoryDump base) {
        this.base = base;
    }

    public BitbucketRepositoryDump getHead() {
        return head;
    }

    public void setHead(BitbucketRepositoryDump head) {
        this.head = head;
    }

    public boolean isCreated() {
        return created;
    }

    public void setCreated(boolean created) {
        this.created = created;
    }
}
