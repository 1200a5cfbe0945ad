/*
 * Top-level object for a GitLab merge request webhook, adapted to RemoteSystemPullRequestPayload.
 * Jackson fills the merge request from object_attributes and the user from user. The repository is
 * not a field here; it comes from the merge request's target repository.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequestPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;

public class GitLabMergeRequestPayload implements RemoteSystemPullRequestPayload {

	@JsonProperty("object_attributes")
	private GitLabMergeRequest mergeRequest;
	private GitLabUser user;

	public GitLabMergeRequest getMergeRequest() {
		return mergeRequest;
	}

	public void setMergeRequest(GitLabMergeRequest mergeRequest) {
		this.mergeRequest = mergeRequest;
	}

	public GitLabUser getUser() {
		return user;
	}

	public void setUser(GitLabUser user) {
		this.user = user;
	}

	@Override
	public RemoteSystemRepository getRepository() {
		// Needs mergeRequest to be set, and returns whatever its target key held, which may be
		// null.
		return mergeRequest.getRepository();
	}

	@Override
	public String getUsername() {
		// Uses the user's name field and needs user to be set.
		return user.getName();
	}

	@Override
	public RemoteSystemPullRequest getPullRequest() {
		return mergeRequest;
	}

}
