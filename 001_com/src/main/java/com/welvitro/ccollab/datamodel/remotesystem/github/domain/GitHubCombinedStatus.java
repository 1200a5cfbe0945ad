/*
 * Holds GitHub's combined status of a commit. It answers whether builds other than this
 * application's own report on the commit, and whether any of those is still pending.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Combined status of a commit. This application's own statuses carry the "Collaborator" context.
 */
public class GitHubCombinedStatus {
    private static final String COLLABORATOR_CONTEXT = "Collaborator";

    private String state;
    private List<GitHubStatus> statuses = new ArrayList<>();

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public List<GitHubStatus> getStatuses() {
        return statuses;
    }

    public void setStatuses(List<GitHubStatus> statuses) {
        this.statuses = statuses;
    }

    /**
     * An empty list gives false; a status with a null context counts as another build.
     */
    public boolean hasOtherBuilds() {
        return statuses.stream().anyMatch(status -> !COLLABORATOR_CONTEXT.equals(status.getContext()));
    }

    /**
     * Only the exact state "pending" counts as unfinished; e.g. one "success" build and one
     * "pending" build give true.
     */
    public boolean hasUnfinishedBuilds() {
        return statuses.stream().anyMatch(status -> !COLLABORATOR_CONTEXT.equals(status.getContext())
                && "pending".equals(status.getState()));
    }
}
