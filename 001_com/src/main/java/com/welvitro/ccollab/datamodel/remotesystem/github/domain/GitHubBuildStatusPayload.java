/*
 * Reads the body of the GitHub status webhook and serves it through BuildStatusPayload. The status
 * fields stay flat, as they are in the payload. getBuildStatus copies them into a new GitHubStatus
 * on each call. isCollaboratorStatus tells whether the event carries the "Collaborator" context,
 * which GitHubCombinedStatus treats as this application's own.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.BuildStatusPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.workItem.WorkItem;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubStatus;

import java.util.ArrayList;
import java.util.List;

/**
 * Payload of the "status" event: one commit status and the branches holding the commit.
 */
public class GitHubBuildStatusPayload implements BuildStatusPayload {
    private String sha;
    private String state;
    private String context;
    private String description;

    @JsonProperty("target_url")
    private String targetUrl;

    /**
     * Starts as an empty list, so a payload without branches yields an empty list; an explicit
     * JSON null would still set null through the setter.
     */
    private List<GitHubBranch> branches = new ArrayList<>();
    private GitHubRepository repository;

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getContext() {
        return context;
    }

    public void setContext(String context) {
        this.context = context;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public String getTargetUrl() {
        return targetUrl;
    }

    public void setTargetUrl(String targetUrl) {
        this.targetUrl = targetUrl;
    }

    public List<GitHubBranch> getBranches() {
        return branches;
    }

    public void setBranches(List<GitHubBranch> branches) {
        this.branches = branches;
    }

    @Override
    public GitHubRepository getRepository() {
        return repository;
    }

    public void setRepository(GitHubRepository repository) {
        this.repository = repository;
    }

    @Override
    @JsonIgnore
    public WorkItem getBuildStatus() {
        // Builds a fresh object on each call, so changes to it never reach this payload; sha,
        // branches and repository are not copied into it.
        GitHubStatus status = new GitHubStatus();
        status.setState(state);
        status.setContext(context);
        status.setDescription(description);
        status.setTargetUrl(targetUrl);
        return status;
    }

    @Override
    @JsonIgnore
    public Boolean isCollaboratorStatus() {
        // Compares against the literal, so a null context gives false rather than an exception;
        // the result is boxed but never null.
        return "Collaborator".equals(context);
    }
}
