/*
 * Bean for one end of a pushed Bitbucket change, holding a name, a type string and a commit.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;

/**
 * The "old" or "new" end of a pushed change: branch name and head commit ("target").
 */
public class BitbucketRepositoryDump {
    private String name;
    private String type;

    /**
     * Jackson maps this field to the JSON key "target", so getCommit and setCommit read and write
     * that key rather than "commit".
     */
    @JsonProperty(value = "target")
    private BitbucketSaasCommit commit;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getType() {
        return type;
    }

    public void setType(String type) {
        this.type = type;
    }

    public BitbucketSaasCommit getCommit() {
        return commit;
    }

    public void setCommit(BitbucketSaasCommit commit) {
        this.commit = commit;
    }
}
