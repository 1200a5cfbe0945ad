/*
 * Deserializes a pull request event: the action, repository, pull request, sender, and the before
 * and after hashes. isUpdate recognizes a synchronize event that carries both hashes.
 * getOldDescription recovers the previous body of an edited request.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

public class GitHubPullRequestPayload implements RemoteSystemPullRequestPayload {
    private Action action;
    private GitHubRepository repository;
    @JsonProperty("pull_request")
    private GitHubPullRequest pullRequest;

    /**
     * after is read as the head hash, and before as the base hash.
     */
    @JsonProperty("after")
    private String headHash;
    @JsonProperty("before")
    private String baseHash;
    private GitHubChanges changes;
    private GitHubUser sender;

    /**
     * Names the user who sent the event, who can differ from the pull request's author returned by
     * getUsername.
     */
    public String getSenderName()  {
        return sender.getUsername();
    }

    public GitHubUser getSender() {
        return sender;
    }

    public void setSender(GitHubUser sender) {
        this.sender = sender;
    }

    public GitHubChanges getChanges() {
        return changes;
    }

    public void setChanges(GitHubChanges changes) {
        this.changes = changes;
    }

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }


    public void setRepository(GitHubRepository repository) {
        this.repository = repository;
    }

    public void setPullRequest(GitHubPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }

    public String getBaseHash() {
        return baseHash;
    }

    public void setBaseHash(String baseHash) {
        this.baseHash = baseHash;
    }

    public String getHeadHash() {
        return headHash;
    }

    public void setHeadHash(String headHash) {
        this.headHash = headHash;
    }
    
    @Override
    public RemoteSystemPullRequest getPullRequest() {
        return pullRequest;
    }

    @Override
    public RemoteSystemRepository getRepository() {
        return repository;
    }

    /**
     * Reads the author from the pull request, not the sender, so pullRequest and its user must be
     * set.
     */
    @Override
    public String getUsername() {
        return pullRequest.getUser().getUsername();
    }

    /**
     * Needs a non-null action; true only for synchronize with both before and after present.
     */
    public boolean isUpdate() {
        return action.equals(Action.SYNCHRONIZE) && headHash != null && baseHash != null;
    }

    /**
     * Returns an empty string, not null, unless the action is edited and the changes block holds a
     * body; in that case it returns the body's previous text.
     */
    public String getOldDescription() {
        return Action.EDITED.equals(action) && getChanges() != null && getChanges().getBody() != null ? getChanges().getBody().getFrom() : "";
    }

    public enum Action {
        @JsonProperty("opened") OPENED,
        @JsonProperty("edited") EDITED,
        @JsonProperty("closed") CLOSED,
        @JsonProperty("reopened") REOPENED,
        @JsonProperty("synchronize") SYNCHRONIZE,
        @JsonProperty("review_requested") REVIEW_REQUESTED
    }
}
