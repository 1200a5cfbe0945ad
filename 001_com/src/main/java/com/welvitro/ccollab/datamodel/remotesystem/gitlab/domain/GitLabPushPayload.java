/*
 * Maps a push-event body for Jackson and exposes it through RemoteSystemPushPayload. The branch is
 * derived from ref, the head commit is after, and the login comes from user_name. The derived
 * getters carry @JsonIgnore, so writing the object back to JSON does not emit them as extra
 * properties. isNewDirCommit inspects the one-commit case using the added, modified and removed
 * path lists of each Commit.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemPushPayload;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

/**
 * Push hook body. "ref" is the full ref, "after" the new head.
 */
public class GitLabPushPayload implements RemoteSystemPushPayload {
	/**
	 * Prefix that getBranch strips from ref to turn a full branch ref into a bare branch name.
	 */
	private static final String HEADS = "refs/heads/";

	private String ref;
	private String before;
	private String after;

	/**
	 * The JSON key is user_name; it is read back through getUsername, which the interface
	 * requires.
	 */
	@JsonProperty("user_name")
	private String userName;

	private GitLabRepository repository;
	private List<Commit> commits = new ArrayList<>();

	public String getRef() {
		return ref;
	}

	public void setRef(String ref) {
		this.ref = ref;
	}

	public String getBefore() {
		return before;
	}

	public void setBefore(String before) {
		this.before = before;
	}

	public String getAfter() {
		return after;
	}

	public void setAfter(String after) {
		this.after = after;
	}

	public void setUserName(String userName) {
		this.userName = userName;
	}

	@Override
	public String getUsername() {
		return userName;
	}

	@Override
	public GitLabRepository getRepository() {
		return repository;
	}

	public void setRepository(GitLabRepository repository) {
		this.repository = repository;
	}

	public List<Commit> getCommits() {
		return commits;
	}

	public void setCommits(List<Commit> commits) {
		this.commits = commits;
	}

	@Override
	@JsonIgnore
	public String getBranch() {
		// Only refs under refs/heads/ are shortened: "refs/heads/feature/x" gives "feature/x",
		// while "refs/tags/v1" comes back unchanged and a null ref gives null.
		return ref != null && ref.startsWith(HEADS) ? ref.substring(HEADS.length()) : ref;
	}

	@Override
	@JsonIgnore
	public String getHeadHash() {
		return after;
	}

	/**
	 * True for a push of one commit that only adds a ".gitkeep" file, which is how a new
	 * directory is created from the web interface.
	 */
	@JsonIgnore
	public boolean isNewDirCommit() {
		// A push of zero commits or of several commits is never treated as creating a directory.
		if (commits.size() != 1) {
			return false;
		}
		Commit commit = commits.get(0);
		// endsWith matches any path whose name ends in ".gitkeep", such as "docs/.gitkeep"; a
		// second added file or any modified or removed path makes the result false.
		return commit.getAdded().size() == 1 && commit.getAdded().get(0).endsWith(".gitkeep")
				&& commit.getModified().isEmpty() && commit.getRemoved().isEmpty();
	}

	public static class Commit {
		private String id;
		private String message;
		private Date timestamp;
		private String url;
		/**
		 * The path lists default to empty so that isNewDirCommit can call size and isEmpty when
		 * the JSON omits them.
		 */
		private List<String> added = new ArrayList<>();
		private List<String> modified = new ArrayList<>();
		private List<String> removed = new ArrayList<>();

		public String getId() {
			return id;
		}

		public void setId(String id) {
			this.id = id;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}

		public Date getTimestamp() {
			return timestamp;
		}

		public void setTimestamp(Date timestamp) {
			this.timestamp = timestamp;
		}

		public String getUrl() {
			return url;
		}

		public void setUrl(String url) {
			this.url = url;
		}

		public List<String> getAdded() {
			return added;
		}

		public void setAdded(List<String> added) {
			this.added = added;
		}

		public List<String> getModified() {
			return modified;
		}

		public void setModified(List<String> modified) {
			this.modified = modified;
		}

		public List<String> getRemoved() {
			return removed;
		}

		public void setRemoved(List<String> removed) {
			this.removed = removed;
		}
	}
}
