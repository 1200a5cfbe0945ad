/*
 * Models a pull request read from JSON and presents it through the pull request interface. Branch
 * names come from the base and head pointers, the id doubles as the human-readable number, and
 * merge status combines the mergeable flag with mergeable_state. Several interface methods return
 * fixed values: isActive is false, getReason, getForkRepo and getUpstreamHeadHash are null, and
 * getTimestamp is zero.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUser;

import java.util.List;

import org.apache.commons.lang.StringUtils;

public class GitHubPullRequest implements RemoteSystemPullRequest {
    private GitHubCommitPointer base;
    private GitHubCommitPointer head;
    private GitHubUser user;
    private String title;
    private String state;
    private boolean mergeable;

    /**
     * The JSON number field serves as both getId and getHumanReadableId.
     */
    @JsonProperty("number")
    private int id;

    @JsonProperty("body")
    private String description;

    @JsonProperty("html_url")
    private String url;

    @JsonProperty("merged_by")
    private GitHubUser mergedByUser;

    @JsonProperty("requested_reviewers")
    private List<GitHubUser> reviewers;

    /**
     * Only dirty, behind and unknown are declared; hasConflicts and branchIsOutOfDate read this
     * value.
     */
    @JsonProperty("mergeable_state")
    private MergeableState mergeableState;

    public GitHubCommitPointer getBase() {
        return base;
    }

    public void setBase(GitHubCommitPointer base) {
        this.base = base;
    }

    public GitHubCommitPointer getHead() {
        return head;
    }

    public void setHead(GitHubCommitPointer head) {
        this.head = head;
    }

    public GitHubUser getUser() {
        return user;
    }

    public void setUser(GitHubUser user) {
        this.user = user;
    }

    public void setId(int id) {
        this.id = id;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public boolean isMergeable() {
        return mergeable;
    }

    public void setMergeable(boolean mergeable) {
        this.mergeable = mergeable;
    }

    public MergeableState getMergeableState() {
        return mergeableState;
    }

    public void setMergeableState(MergeableState mergeableState) {
        this.mergeableState = mergeableState;
    }

    public GitHubUser getMergedByUser() {
        return mergedByUser;
    }

    public void setMergedByUser(GitHubUser mergedByUser) {
        this.mergedByUser = mergedByUser;
    }

    public void setReviewers(List<GitHubUser> reviewers) {
        this.reviewers = reviewers;
    }

    @Override
    public int getId() {
        return id;
    }

    /**
     * A missing base pointer gives null; otherwise the pointer's ref is returned.
     */
    @Override
    public String getDestinationBranch() {
        return base == null ? null : base.getRef();
    }

    @Override
    public String getSourceBranch() {
        return head == null ? null : head.getRef();
    }

    @Override
    public String getTitle() {
        return title;
    }

    @Override
    public String getUrl() {
        return url;
    }

    /**
     * Returns the description unchanged unless both parts are non-empty and the ellipsis rule
     * applies. Example: title Add caching… and body …for lookups give Add cachingfor lookups;
     * every ellipsis in either part is removed and no space is added.
     */
    @Override
    public String getDescription() {
        if (StringUtils.isNotEmpty(title) && StringUtils.isNotEmpty(description)) {
            // A title cut off with an ellipsis continues in the body; join both parts
            if (title.endsWith("…") && description.startsWith("…")) {
                return title.replace("…", "") + description.replace("…", "");
            } else {
                return description;
            }
        } else {
            return description;
        }

    }

    @Override
    public List<? extends RemoteSystemUser> getReviewers() {
        return reviewers;
    }

    @Override
    public boolean isActive() {
        return false;
    }

    /**
     * Reports the raw state string, the same value as getReadableState.
     */
    @Override
    public String getAction() {
        return state;
    }

    /**
     * Names the user who merged the pull request, or null when none is recorded.
     */
    @Override
    public String closedBy() {
        return mergedByUser == null ? null : mergedByUser.getUsername();
    }

    @Override
    public String getReason() {
        return null;
    }

    @Override
    public RemoteSystemRepository getForkRepo() {
        return null;
    }

    @Override
    public int getHumanReadableId() {
        return this.id;
    }

    /**
     * Compares the state string exactly against open.
     */
    public boolean isOpen() {
        return "open".equals(state);
    }

    @Override
    public String getReadableState() {
        return state;
    }

    /**
     * Takes the head pointer's sha, so head must be set.
     */
    @Override
    public String getHeadHash() {
        return getHead().getSha();
    }

    @Override
    public String getUpstreamHeadHash() {
        return null;
    }

    @Override
    public long getTimestamp() {
        return 0;
    }

    /**
     * True only when the request is not mergeable and the state is dirty; for example, mergeable
     * false with dirty gives true, and mergeable true with dirty gives false.
     */
    public boolean hasConflicts() {
        return !mergeable && MergeableState.DIRTY.equals(mergeableState);
    }

    /**
     * The opposite pairing: mergeable true with the state behind. A null state gives false.
     */
    public boolean branchIsOutOfDate() {
        return mergeable && MergeableState.BEHIND.equals(mergeableState);
    }

    public enum MergeableState {
        @JsonProperty("dirty") DIRTY,
        @JsonProperty("behind") BEHIND,
        @JsonProperty("unknown") UNKNOWN
    }
}
