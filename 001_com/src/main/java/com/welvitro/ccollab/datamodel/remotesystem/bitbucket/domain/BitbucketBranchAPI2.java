/*
 * Binds a branch object from Bitbucket JSON: its name plus the commit it points at. That commit
 * arrives under the JSON key "target" and is exposed here as head.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain.BitbucketSaasCommit;

public class BitbucketBranchAPI2 {

    private String name;

    @JsonProperty(value = "target")
    private BitbucketSaasCommit head;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BitbucketSaasCommit getHead() {
        return head;
    }

    public void setHead(BitbucketSaasCommit head) {
        this.head = head;
    }
}
