/*
 * Models a branch as read from JSON: its name, head commit, protection flag and protection
 * settings. isProtectedByCollaborator walks the protection settings to look for one required
 * status check.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.github.domain.branchprotection.BranchProtection;

import java.util.Arrays;

public class GitHubBranch {
    private String name;
    private GitHubCommit commit;
    /**
     * The JSON key is protected, which is a Java keyword, so the field takes another name.
     */
    @JsonProperty("protected")
    private boolean branchProtected;
    @JsonProperty("protection")
    private BranchProtection protection;

    public boolean isBranchProtected() {
        return branchProtected;
    }

    public void setBranchProtected(boolean branchProtected) {
        this.branchProtected = branchProtected;
    }

    public GitHubCommit getCommit() {
        return commit;
    }

    public void setCommit(GitHubCommit commit) {
        this.commit = commit;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public BranchProtection getProtection() {
        return protection;
    }

    public void setProtection(BranchProtection protection) {
        this.protection = protection;
    }

    /**
     * Returns the bare name, so a branch without a name prints as null.
     */
    @Override
    public String toString() {
        return getName();
    }

    /**
     * Each link of protection, required status checks and contexts may be absent, and any null
     * gives false. Example: contexts [ci, Collaborator] give true and [ci] gives false; the match
     * is exact and case-sensitive.
     */
    public boolean isProtectedByCollaborator() {
        return protection != null && protection.getRequiredStatusChecks() != null && protection.getRequiredStatusChecks().getContexts() != null
                && Arrays.asList(protection.getRequiredStatusChecks().getContexts()).contains("Collaborator");
    }
}
