package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * One page of the branch list; the JSON "values" are the branches.
 */
public class BitbucketBranchesAPI2 {
    @JsonProperty("values")
    private List<BitbucketBranchAPI2> branches = new ArrayList<>();

    public List<BitbucketBranchAPI2> getBranches() {
        return branches;
    }

    public void setBranches(List<BitbucketBranchAPI2> branches) {
        this.branches = branches;
    }
}
