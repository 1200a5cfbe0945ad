/*
 * Bean for one page of hosted Bitbucket commits, holding the commits list and a next value.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of commits; the JSON "values" are the commits.
 */
public class BitbucketSaasCommits {
    @JsonProperty("values")
    private List<BitbucketSaasCommit> commits = new ArrayList<>();
    /**
     * Read through getNext. It stays null until set, as on a page whose JSON has no next key.
     */
    private String next;

    public List<BitbucketSaasCommit> getCommits() {
        return commits;
    }

    public void setCommits(List<BitbucketSaasCommit> commits) {
        this.commits = commits;
    }

    public String getNext() {
        return next;
    }

    public void setNext(String next) {
        this.next = next;
    }
}
