/*
 * Binds a Bitbucket comment webhook body: the acting user, the repository, the comment, the pull
 * request and a push block. The comment interface is served from these fields, and getUsername
 * reads the actor's username.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;

public class BitbucketCommentPayload implements RemoteSystemCommentPayload {
    /**
     * The JSON key is "actor", but Java code reads it as user. Likewise the key "pullrequest"
     * becomes pullRequest below.
     */
    @JsonProperty(value = "actor")
    private BitbucketUser  user;
    private BitbucketPush push;
    private BitbucketRepository repository;
    private BitbucketComment comment;
    @JsonProperty(value = "pullrequest")
    private BitbucketPullRequest pullRequest;

    public BitbucketUser getUser() {
        return user;
    }

    public void setUser(BitbucketUser user) {
        this.user = user;
    }

    public BitbucketPush getPush() {
        return push;
    }

    public void setPush(BitbucketPush push) {
        this.push = push;
    }

    @Override
    public BitbucketRepository getRepository() {
        return repository;
    }

    public void setRepository(BitbucketRepository repository) {
        this.repository = repository;
    }

    @Override
    public BitbucketComment getComment() {
        return comment;
    }

    public void setComment(BitbucketComment comment) {
        this.comment = comment;
    }

    @Override
    public BitbucketPullRequest getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(BitbucketPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }

    /**
     * JsonIgnore keeps this derived value out of serialized output. It reads through user, the
     * object bound from "actor".
     */
    @Override
    @JsonIgnore
    public String getUsername() {
        return getUser().getUsername();
    }
}
