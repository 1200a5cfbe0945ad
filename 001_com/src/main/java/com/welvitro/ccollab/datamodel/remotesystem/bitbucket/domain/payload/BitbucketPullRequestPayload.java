/*
 * Holds a Bitbucket pull request event body as bound by Jackson: the JSON "actor" property fills
 * user, "pullrequest" fills pullRequest, and repository binds by its field name. The
 * RemoteSystemPullRequestPayload interface reads the repository, the pull request and the acting
 * username from it. getUsername is marked JsonIgnore, so serializing the payload writes no extra
 * username property next to actor. It reads through user, so it throws a NullPointerException when
 * the body had no actor.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.payload;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketRepository;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketUser;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;

public class BitbucketPullRequestPayload implements RemoteSystemPullRequestPayload {

	@JsonProperty("actor")
	private BitbucketUser user;

	@JsonProperty("pullrequest")
	private BitbucketPullRequest pullRequest;

	private BitbucketRepository repository;

	public BitbucketUser getUser() {
		return user;
	}

	public void setUser(BitbucketUser user) {
		this.user = user;
	}

	@Override
	public BitbucketPullRequest getPullRequest() {
		return pullRequest;
	}

	public void setPullRequest(BitbucketPullRequest pullRequest) {
		this.pullRequest = pullRequest;
	}

	@Override
	public BitbucketRepository getRepository() {
		return repository;
	}

	public void setRepository(BitbucketRepository repository) {
		this.repository = repository;
	}

	@JsonIgnore
	@Override
	public String getUsername() {
		return getUser().getUsername();
	}
}
