/*
 * Represents a GitLab merge request as a RemoteSystemPullRequest. It is filled either by Jackson
 * from a webhook's object_attributes (action, target_branch, source_branch, target and last_commit
 * keys) or by the from factory from a gitlab-api GitlabMergeRequest. Interface getters map onto
 * these fields. Reviewers, closer, reason, fork, upstream hash and timestamp return fixed values.
 * The id given to callers is the project-local iid, which getHumanReadableId recovers from the URL
 * when it was never set. The state field drives isActive, getAction and getReadableState.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPullRequest;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUser;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.gitlab.api.models.GitlabCommit;
import org.gitlab.api.models.GitlabMergeRequest;

public class GitLabMergeRequest implements RemoteSystemPullRequest {

	private int id;
	private String title;
	private String url;
	private String description;
	private MergeRequestState state;
	@JsonProperty("action")
	private MergeRequestAction mergeRequestAction;
	@JsonProperty("target_branch")
	private String destinationBranch;
	@JsonProperty("source_branch")
	private String sourceBranch;
	@JsonProperty("target")
	private GitLabRepository repository;
	@JsonProperty("last_commit")
	private GitlabCommit lastCommit;
	private String sha;
	private int iid;


	public void setIid(int iid) {
		this.iid = iid;
	}

	public void setId(int id) {
		this.id = id;
	}

	@Override
	public int getId() {
		// Returns iid, not the id field.
		return iid;
	}

	@Override
	public int getHumanReadableId() {
		// An iid of 0 means unset. The number is then parsed from url, so .../merge_requests/42
		// gives 42, and cached in iid so later calls skip the regex. With several matches the last
		// one wins. url must be non-null here, and an empty digit group makes parseInt throw
		// NumberFormatException.
		if (iid == 0) {
			Matcher matcher = Pattern.compile("merge_requests/(\\d*)").matcher(url);
			while (matcher.find()) {
				this.iid = Integer.parseInt(matcher.group(1));
			}
		}
		return iid;
	}

	public void setSourceBranch(String sourceBranch) {
		this.sourceBranch = sourceBranch;
	}

	@Override
	public String getSourceBranch() {
		return sourceBranch;
	}

	public void setDestinationBranch(String destinationBranch) {
		this.destinationBranch = destinationBranch;
	}

	@Override
	public String getDestinationBranch() {
		return destinationBranch;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	@Override
	public String getTitle() {
		return title;
	}

	public void setUrl(String url) {
		this.url = url;
	}

	@Override
	public String getUrl() {
		return url;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	@Override
	public String getDescription() {
		return description;
	}

	@Override
	public List<? extends RemoteSystemUser> getReviewers() {
		// Always a new empty list.
		return new ArrayList<>();
	}

	public MergeRequestState getState() {
		return state;
	}

	public void setState(MergeRequestState state) {
		this.state = state;
	}

	public GitLabRepository getRepository() {
		return repository;
	}

	public void setRepository(GitLabRepository repository) {
		this.repository = repository;
	}

	@Override
	public boolean isActive() {
		// Only OPENED counts as active; a null state gives false.
		return MergeRequestState.OPENED.equals(state);
	}

	public MergeRequestAction getMergeRequestAction() {
		return mergeRequestAction;
	}

	public void setMergeRequestAction(MergeRequestAction mergeRequestAction) {
		this.mergeRequestAction = mergeRequestAction;
	}

	@Override
	@JsonIgnore
	public String getAction() {
		// Reports the state's constant name, for example OPENED, rather than mergeRequestAction;
		// state must be non-null.
		return state.toString();
	}

	@Override
	public String closedBy() {
		return null;
	}

	@Override
	public String getReason() {
		return null;
	}

	@Override
	public RemoteSystemRepository getForkRepo() {
		return null;
	}

	public GitlabCommit getLastCommit() {
		return lastCommit;
	}

	public void setLastCommit(GitlabCommit lastCommit) {
		this.lastCommit = lastCommit;
	}

	@Override
	public String getHeadHash() {
		// The head hash comes from sha, which the from factory fills and which webhook payloads
		// fill only when they carry a sha key.
		return sha;
	}

	@Override
	public String getUpstreamHeadHash() {
		return null;
	}

	@Override
	public long getTimestamp() {
		return 0;
	}

	public String getSha() {
		return sha;
	}

	public void setSha(String sha) {
		this.sha = sha;
	}

	/**
	 * Jackson maps the lowercase GitLab strings opened, merged and closed.
	 */
	public enum MergeRequestState {
		@JsonProperty("opened")
		OPENED,
		@JsonProperty("merged")
		MERGED,
		@JsonProperty("closed")
		CLOSED;
	}

	/**
	 * Jackson maps the lowercase webhook action strings to these constants.
	 */
	public enum MergeRequestAction {
		@JsonProperty("open")
		OPEN,
		@JsonProperty("merge")
		MERGE,
		@JsonProperty("close")
		CLOSE,
		@JsonProperty("reopen")
		REOPEN,
		@JsonProperty("update")
		UPDATE;
	}

	@Override
	public String getReadableState() {
		// Lowercases the constant name, so MERGED gives merged; state must be non-null.
		return state.name().toLowerCase();
	}

	/**
	 * Copies only id, iid, sha, description, title and state. Branches, url, repository and last
	 * commit stay null, so getHumanReadableId depends on the copied iid. The state string is
	 * uppercased for valueOf, so opened becomes OPENED, and an unrecognised state throws
	 * IllegalArgumentException.
	 */
	public static GitLabMergeRequest from(GitlabMergeRequest mr) {
		GitLabMergeRequest mergeRequest = new GitLabMergeRequest();
		mergeRequest.setId(mr.getId());
		mergeRequest.setIid(mr.getIid());
		mergeRequest.setSha(mr.getSha());
		mergeRequest.setDescription(mr.getDescription());
		mergeRequest.setTitle(mr.getTitle());
		mergeRequest.setState(MergeRequestState.valueOf(mr.getState().toUpperCase()));
		return mergeRequest;
	}
}
