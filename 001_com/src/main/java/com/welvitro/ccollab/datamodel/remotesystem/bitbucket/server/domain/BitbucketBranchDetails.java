package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.List;

public class BitbucketBranchDetails {

    @JsonProperty("values")
    private List<BitbucketServerBranch> branches;

    /**
     * Relies on the ahead/behind metadata of the branches:
     * the minimum non-zero commits behind value of the branches that have this metadata
     * is taken as the number of commits in the push.
     *
     * @return 0 if there are no branches, null if no branch has ahead/behind metadata
     */
    public Integer getNumberOfCommitsInPush() {
        if (branches.isEmpty()) {
            return 0;
        }

        // The first branch with metadata sets min, even to 0. Later branches replace a 0 or a
        // larger value with a non-zero one, so the result is the smallest non-zero value in any
        // order, or 0 when every branch is 0 behind. A value of 1 stops the search, as nothing
        // smaller non-zero exists.
        Integer min = null;
        for (BitbucketServerBranch br : branches) {
            if (br.getMetadata() != null && br.getMetadata().getAheadBehindMetadataProvider() != null) {
                if ((min == null) || (min == 0 || min > br.getCommitsBehind()) && br.getCommitsBehind() != 0) {
                    min = br.getCommitsBehind();
                    if (min == 1) {
                        break;
                    }
                }
            }
        }

        return min;
    }
}
