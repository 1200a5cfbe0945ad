/*
 * Top-level object for a GitLab note (comment) webhook, exposed through
 * RemoteSystemCommentPayload. Jackson maps object_attributes to the comment and merge_request to
 * the merge request, alongside the user and repository blocks. The interface getters hand these
 * back, and the merge request is returned as the pull request. The nested Repository adapts the
 * repository block, reports Git as its SCM system and derives its URI from homepage.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemComment;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemCommentPayload;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;

public class GitLabCommentPayload implements RemoteSystemCommentPayload {

	private GitLabUser user;
	private Repository repository;
	@JsonProperty("object_attributes")
	private GitLabComment comment;
	@JsonProperty("merge_request")
	private GitLabMergeRequest mergeRequest;

	public void setComment(GitLabComment comment) {
		this.comment = comment;
	}

	public GitLabMergeRequest getMergeRequest() {
		return mergeRequest;
	}

	public void setMergeRequest(GitLabMergeRequest mergeRequest) {
		this.mergeRequest = mergeRequest;
	}

	public void setRepository(Repository repository) {
		this.repository = repository;
	}

	public GitLabUser getUser() {
		return user;
	}

	public void setUser(GitLabUser user) {
		this.user = user;
	}

	@Override
	public String getUsername() {
		// Uses the user's name field; throws NullPointerException if the payload had no user.
		return user.getName();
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
	public RemoteSystemPullRequest getPullRequest() {
		return mergeRequest;
	}

	public static class Repository implements RemoteSystemRepository {
		private String name;
		private String homepage;

		@Override
		public String getUuid() {
			// Returns a fixed empty string rather than an identifier.
			return "";
		}

		public String getName() {
			return name;
		}

		public void setName(String name) {
			this.name = name;
		}

		public String getHomepage() {
			return homepage;
		}

		public void setHomepage(String homepage) {
			this.homepage = homepage;
		}

		@Override
		public String getFullName() {
			// The full name is the same as the plain name.
			return name;
		}

		@Override
		public IScmSystem getScmSystem() {
			return GitSystem.INSTANCE;
		}

		@Override
		public String getRepoUri() {
			// Strips a trailing .git, so a homepage ending in /group/app.git becomes /group/app,
			// and any other value passes through unchanged. homepage must not be null.
			return homepage.endsWith(".git") ? homepage.substring(0, homepage.length() - 4) : homepage;
		}
	}

}
