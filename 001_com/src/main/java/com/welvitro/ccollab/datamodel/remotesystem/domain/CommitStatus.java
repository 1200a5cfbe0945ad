/*
 * Maps review phases to a commit status, with the spelling that GitHub, GitLab, Bitbucket and
 * Azure Git each use for it. The static block inverts each constant's phase array into a
 * phase-to-status map, which byReviewPhase reads.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import com.welvitro.ccollab.datamodel.client.Phase;

import java.util.HashMap;
import java.util.Map;

public enum CommitStatus {

    /**
     * Arguments run in this order: GitHub, GitLab, Bitbucket and Azure aliases, then the phases
     * that select this status, then the description.
     */
    PENDING("pending", "pending", "INPROGRESS", "pending", new Phase[]{Phase.PLANNING, Phase.INSPECTING, Phase.ANNOTATING, Phase.REWORK},"Review still in progress"),
    SUCCESS("success", "success", "SUCCESSFUL", "succeeded", new Phase[]{Phase.COMPLETED},"Review completed"),
    FAILURE("failure", "failed", "FAILED", "failed", new Phase[]{Phase.REJECTED, Phase.CANCELLED},"Review cancelled");

    private String gitHubAlias;
    private String gitLabAlias;
    private String bitbucketAlias;
    private String azureGitAlias;
    private Phase[] reviewPhases;
    private String description;

    private static Map<Phase, CommitStatus> values;

    static {
        // Runs after all constants are constructed, so each constant's reviewPhases is already
        // set. Each phase is listed under exactly one constant, so no put overwrites another, and
        // a phase repeated later would take the last constant.
        values = new HashMap<>(values().length);
        for (CommitStatus status : values()) {
            for (Phase phase : status.reviewPhases) {
                values.put(phase, status);
            }
        }
    }

    CommitStatus(String gitHubAlias, String gitLabAlias, String bitbucketAlias, String azureGitAlias , Phase[] reviewPhases, String description) {
        this.gitHubAlias = gitHubAlias;
        this.gitLabAlias = gitLabAlias;
        this.bitbucketAlias = bitbucketAlias;
        this.reviewPhases = reviewPhases;
        this.description = description;
        this.azureGitAlias = azureGitAlias;
    }

    public String getGitHubAlias() {
        return gitHubAlias;
    }

    public String getGitLabAlias() {
        return gitLabAlias;
    }

    public String getBitbucketAlias() {
        return bitbucketAlias;
    }

    public String getAzureGitAlias() {
        return azureGitAlias;
    }

    public String getDescription() {
        return description;
    }

    /**
     * Returns null for a null phase or one that no constant lists. For example, REWORK maps to
     * PENDING, whose Bitbucket alias is "INPROGRESS".
     */
    public static CommitStatus byReviewPhase(Phase reviewPhase) {
        return values.get(reviewPhase);
    }
}
