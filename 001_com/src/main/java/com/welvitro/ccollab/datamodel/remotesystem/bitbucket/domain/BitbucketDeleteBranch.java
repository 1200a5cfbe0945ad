/*
 * Request body whose branch name is set once, by the constructor. dryRun has no setter, so it
 * stays false.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

/**
 * Body of a branch delete request.
 */
public class BitbucketDeleteBranch {
    private String name;
    private boolean dryRun;

    public BitbucketDeleteBranch(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public boolean isDryRun() {
        return dryRun;
    }
}
