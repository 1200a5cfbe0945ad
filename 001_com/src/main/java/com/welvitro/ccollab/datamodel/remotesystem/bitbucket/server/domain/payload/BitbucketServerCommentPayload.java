/*
 * Maps a comment event payload. Jackson binds the JSON "actor" field to user and "commit" to hash.
 * The hash is copied onto the comment so both hold the same value, and because the two setters may
 * run in either order, setComment and setHash each push the hash across.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketUser;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;

public class BitbucketServerCommentPayload implements RemoteSystemCommentPayload {
    @JsonProperty("actor")
    private BitbucketUser user;
    private BitbucketServerComment comment;
    private BitbucketServerPullRequest pullRequest;
    private BitbucketServerRepository repository;
    @JsonProperty("commit")
    private String hash;

    public BitbucketUser getUser() {
        return user;
    }

    public void setUser(BitbucketUser user) {
        this.user = user;
    }

    @Override
    public BitbucketServerRepository getRepository() {
        // Falls back to the pull request's fromRef repository when no repository was given. Unlike
        // the base payload, the result is not stored, so the lookup repeats on each call.
        return repository == null ? getPullRequest().getFromRef().getRepository() : repository;
    }

    public void setRepository(BitbucketServerRepository repository) {
        this.repository = repository;
    }

    @Override
    public BitbucketServerComment getComment() {
        return comment;
    }

    public void setComment(BitbucketServerComment comment) {
        // Copies the current hash into the comment. If setHash has not run yet, this copies null,
        // and setHash fills the hash in later. Passing a null comment throws here.
        comment.setHash(hash);
        this.comment = comment;
    }

    @Override
    public BitbucketServerPullRequest getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(BitbucketServerPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }

    @Override
    @JsonIgnore
    public String getUsername() {
        // Derived from the actor and marked JsonIgnore, so it is not written out. A null user
        // throws NullPointerException.
        return getUser().getUsername();
    }

    public String getHash() {
        return hash;
    }

    public void setHash(String hash) {
        // Keeps a comment that is already set in step when the hash arrives after it.
        if (comment != null) {
            comment.setHash(hash);
        }
        this.hash = hash;
    }
}
