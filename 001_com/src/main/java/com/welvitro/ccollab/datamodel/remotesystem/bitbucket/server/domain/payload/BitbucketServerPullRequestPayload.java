/*
 * Maps a pull request event payload. Jackson binds the JSON "actor" field to user, and the pull
 * request, repository and username are exposed through RemoteSystemPullRequestPayload. Unlike the
 * comment payload, getRepository returns only what was bound, with no fallback to the pull
 * request.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketUser;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;

public class BitbucketServerPullRequestPayload implements RemoteSystemPullRequestPayload {
    @JsonProperty("actor")
    private BitbucketUser user;
    private BitbucketServerPullRequest pullRequest;
    private BitbucketServerRepository repository;

    public BitbucketUser getUser() {
        return user;
    }

    public void setUser(BitbucketUser user) {
        this.user = user;
    }

    @Override
    public BitbucketServerPullRequest getPullRequest() {
        return pullRequest;
    }

    public void setPullRequest(BitbucketServerPullRequest pullRequest) {
        this.pullRequest = pullRequest;
    }

    @Override
    public BitbucketServerRepository getRepository() {
        return repository;
    }

    public void setRepository(BitbucketServerRepository repository) {
        this.repository = repository;
    }

    @Override
    @JsonIgnore
    public String getUsername() {
        // Read from the actor and marked JsonIgnore so it is not serialized. A null user throws
        // NullPointerException.
        return getUser().getUsername();
    }
}
