/*
 * Maps a repository or project object of a hook body for Jackson and adapts it to
 * RemoteSystemRepository, deriving the full name and the repository URI from whichever fields were
 * sent. The SCM system is always Git, and the UUID is a constant, so neither depends on the JSON.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;

/**
 * Repository or project object of a hook body. Hook repositories give their web address as
 * "homepage", projects as "web_url"; getUrl returns whichever is set.
 */
public class GitLabRepository implements RemoteSystemRepository {
	private String name;
	private String homepage;

	@JsonProperty("web_url")
	private String webUrl;

	@JsonProperty("path_with_namespace")
	private String fullName;

	@JsonProperty("default_branch")
	private String defaultBranch;

	@Override
	@JsonIgnore
	public String getUuid() {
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

	public String getWebUrl() {
		return webUrl;
	}

	public void setWebUrl(String webUrl) {
		this.webUrl = webUrl;
	}

	@Override
	public String getFullName() {
		// Falls back to the short name when path_with_namespace was not sent.
		return fullName == null ? name : fullName;
	}

	public void setFullName(String fullName) {
		this.fullName = fullName;
	}

	public String getDefaultBranch() {
		return defaultBranch;
	}

	public void setDefaultBranch(String defaultBranch) {
		this.defaultBranch = defaultBranch;
	}

	@JsonIgnore
	public String getUrl() {
		// When both addresses are present, homepage wins.
		return homepage != null ? homepage : webUrl;
	}

	@Override
	@JsonIgnore
	public IScmSystem getScmSystem() {
		return GitSystem.INSTANCE;
	}

	@Override
	@JsonIgnore
	public String getRepoUri() {
		String url = getUrl();
		return url == null ? null : (url.endsWith(".git") ? url.substring(0, url.length() - 4) : url);
	}
}
