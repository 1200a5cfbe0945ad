/*
 * Holds the settings as a bean whose setter annotations drive the settings form: label, position,
 * optionality and, for the password, marking as an auth token. Links to work items are built from
 * the cleaned server URL. Project parsing and URL validation come from the static helpers of
 * JiraLegacyConfigJson, so both configs accept the same input. The derived getters carry
 * @JsonIgnore and are not written to JSON.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;

import java.util.List;

import org.apache.commons.lang.StringUtils;

/**
 * Settings for linking reviews to JIRA issues: server URL, credentials and the comma-separated
 * keys of the projects whose issues are linked.
 */
public class JiraConfigJson extends RemoteSystemConfig implements WorkItemRemoteSystemConfig {
    private String url;
    private String username;
    private String password;
    private String projects;

    @ValidateBean.Label("JIRA URL")
    @ValidateBean.Ordering(1)
    @ValidateBean.Description("JIRA server URL (https://your-jira-server)")
    public void setUrl(String url) {
        this.url = url;
    }

    public String getUrl() {
        return url;
    }

    @ValidateBean.Label("JIRA User")
    @ValidateBean.Ordering(2)
    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @ValidateBean.Label("JIRA Password or API token")
    @ValidateBean.Ordering(3)
    @ValidateBean.AuthToken
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @ValidateBean.Label("JIRA project list")
    @ValidateBean.Ordering(4)
    @ValidateBean.Optional
    @ValidateBean.Description("Comma-separated project keys")
    public void setProjects(String projects) {
        this.projects = projects;
    }

    public String getProjects() {
        return projects;
    }

    /**
     * The URL without surrounding blanks and trailing slashes.
     */
    @JsonIgnore
    public String getCleanUrl() {
        return url == null ? null : StringUtils.stripEnd(url.trim(), "/");
    }

    /**
     * The project keys, trimmed, without empty entries.
     */
    @JsonIgnore
    public List<String> getProjectList() {
        // For example, " ABC, ,DEF" gives ["ABC", "DEF"], and null gives an empty list.
        return JiraLegacyConfigJson.splitProjects(projects);
    }

    @Override
    @JsonIgnore
    public String getRepoUri() {
        return getCleanUrl();
    }

    @Override
    public String computeUrlToWorkItem(String id) {
        // Returns null when either the URL or the id is missing.
        if (getCleanUrl() == null || id == null) {
            return null;
        }
        return getCleanUrl() + "/browse/" + id;
    }

    @Override
    public String computeUrlToWorkItem() {
        // Returns the issue URL with the literal text "$1" in place of the id, or null when no URL
        // is set.
        return computeUrlToWorkItem("$1");
    }

    @Override
    public String validateMinimum() {
        // Only the URL is checked; the username, password and projects are not.
        return JiraLegacyConfigJson.validateUrl(url);
    }
}
