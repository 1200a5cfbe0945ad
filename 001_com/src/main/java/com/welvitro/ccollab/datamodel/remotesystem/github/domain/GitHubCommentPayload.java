/*
 * Deserializes a comment event into the comment payload interface: repository, pull request,
 * comment, sender and action, plus the previous body for edits. Events on an issue rather than a
 * pull request carry only an issue number, and getPullRequest turns that number into a minimal
 * pull request, so callers get a pull request whenever either object is present.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

public class GitHubCommentPayload implements RemoteSystemCommentPayload {

    private GitHubRepository repository;
    @JsonProperty("pull_request")
    private GitHubPullRequest pullRequest;
    private GitHubComment comment;
    private Issue issue;
    /**
     * The event's sender, not the comment's author, backs the user field and getUsername.
     */
    @JsonProperty("sender")
    private GitHubUser user;

    private Action action;
    private GitHubChanges changes;

    public Action getAction() {
        return action;
    }

    public void setAction(Action action) {
        this.action = action;
    }

    public GitHubChanges getChanges() {
        return changes;
    }

    public void setChanges(GitHubChanges changes) {
        this.changes = changes;
    }

    public void setComment(GitHubComment comment) {
        this.comment = comment;
    }

    public void setPullRequest(GitHubPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }

    public void setRepository(GitHubRepository repository) {
        this.repository = repository;
    }

    public GitHubUser getUser() {
        return user;
    }

    public void setUser(GitHubUser user) {
        this.user = user;
    }

    @Override
    public RemoteSystemRepository getRepository() {
        return repository;
    }

    @Override
    public RemoteSystemComment getComment() {
        return comment;
    }

    @Override
    public String getUsername() {
        return user.getUsername();
    }

    /**
     * Returns the previous body text from the changes block, or null when the payload has no
     * changes or no body change.
     */
    public String getOldComment() {
        return getChanges() == null || getChanges().getBody() == null ? null : getChanges().getBody().getFrom();
    }

    /**
     * When only an issue is present, builds a pull request holding just the issue number as its id
     * and stores it in the field, so later calls return that same object. Title, branches and
     * every other field stay unset.
     */
    @Override
    public RemoteSystemPullRequest getPullRequest() {
        if (pullRequest == null && issue != null) {
            pullRequest = new GitHubPullRequest();
            pullRequest.setId(issue.getNumber());
        }
        return pullRequest;
    }

    public Issue getIssue() {
        return issue;
    }

    public void setIssue(Issue issue) {
        this.issue = issue;
    }


    /**
     * JSON action strings map to these constants by their lowercase names.
     */
    public static enum Action {
        @JsonProperty("created") CREATED,
        @JsonProperty("edited") EDITED,
        @JsonProperty("deleted") DELETED
    }

    public static class Issue {
        private int number;

        public int getNumber() {
            return number;
        }

        public void setNumber(int number) {
            this.number = number;
        }
    }
}
