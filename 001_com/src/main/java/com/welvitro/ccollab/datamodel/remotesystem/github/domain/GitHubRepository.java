/*
 * Maps a GitHub repository JSON object and serves it as a RemoteSystemRepository. The JSON id is
 * exposed as the uuid, full_name as the full name, and html_url as both the web link and the
 * repository URI. The SCM system comes back as the shared git one, whatever the JSON holds.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.impl.git.GitSystem;

/**
 * Repository object of the API and of webhook payloads. The repo URI is the "html_url".
 */
public class GitHubRepository implements RemoteSystemRepository {
    /**
     * Filled from JSON "id" through setId; there is no getId, so the value leaves this class only
     * through getUuid.
     */
    private String id;
    private String name;

    @JsonProperty("full_name")
    private String fullName;

    @JsonProperty("html_url")
    private String htmlUrl;

    @JsonProperty("default_branch")
    private String defaultBranch;

    @Override
    public String getUuid() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    @Override
    public String getFullName() {
        return fullName;
    }

    public void setFullName(String fullName) {
        this.fullName = fullName;
    }

    public String getHtmlUrl() {
        return htmlUrl;
    }

    public void setHtmlUrl(String htmlUrl) {
        this.htmlUrl = htmlUrl;
    }

    public String getDefaultBranch() {
        return defaultBranch;
    }

    public void setDefaultBranch(String defaultBranch) {
        this.defaultBranch = defaultBranch;
    }

    @Override
    @JsonIgnore
    public IScmSystem getScmSystem() {
        // Returns the single GitSystem instance for every repository of this type.
        return GitSystem.INSTANCE;
    }

    @Override
    @JsonIgnore
    public String getRepoUri() {
        return htmlUrl;
    }
}
