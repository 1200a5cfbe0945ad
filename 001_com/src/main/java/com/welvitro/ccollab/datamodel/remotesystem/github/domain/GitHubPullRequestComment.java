/*
 * Plain bean for a GitHub issue comment, holding its id, text, creation time and author. It also
 * provides a comparator for ordering comments by creation time.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.Comparator;
import java.util.Date;

/**
 * Issue comment on a pull request; the JSON "body" is the text.
 */
public class GitHubPullRequestComment {
    /**
     * Sorts oldest first and places comments without a creation time before all others; e.g. times
     * null, 10:05 and 09:00 sort as null, 09:00, 10:05.
     */
    public static final Comparator<GitHubPullRequestComment> BY_CREATED_DATE =
            Comparator.comparing(GitHubPullRequestComment::getCreatedAt, Comparator.nullsFirst(Comparator.naturalOrder()));

    /**
     * Primitive long, so a JSON object without an id reads as 0.
     */
    private long id;

    @JsonProperty("body")
    private String text;

    @JsonProperty("created_at")
    private Date createdAt;

    private GitHubUser user;

    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public String getText() {
        return text;
    }

    public void setText(String text) {
        this.text = text;
    }

    public Date getCreatedAt() {
        return createdAt;
    }

    public void setCreatedAt(Date createdAt) {
        this.createdAt = createdAt;
    }

    public GitHubUser getUser() {
        return user;
    }

    public void setUser(GitHubUser user) {
        this.user = user;
    }
}
