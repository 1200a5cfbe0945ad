/*
 * Stores the Azure work-item integration settings that are bound from JSON and from annotated
 * setters, and builds browser URLs to work items. The repository URI is normalized in three
 * places: the setter removes one trailing slash, getRepoURI trims whitespace, and getRepoUri
 * removes a slash that trimming exposes. computeUrlToWorkItem uses the normalized form together
 * with project, which is filled in later from fetched work items. validateMinimum reports the
 * first problem as text, or an empty string.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.workitem;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;

import java.net.MalformedURLException;
import java.net.URL;

import org.apache.commons.lang.StringUtils;

public class AzureWorkItemConfig extends RemoteSystemConfig implements WorkItemRemoteSystemConfig, AzureConfig {

    private String repoURI;
    /**
     * Serialized and read under the JSON key "username" instead of "user".
     */
    @JsonProperty("username")
    private String user;
    private String password;
    private String project;

    @ValidateBean.Label("TFS Collection URL")
    @ValidateBean.Ordering(1)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Team Foundation Server collection URL (https://your-team-services-account-name.visualstudio.com)")
    public void setRepoURI(String repo) {
        if (repo.endsWith("/")) {
            repo = repo.substring(0, repo.length() - 1);
        }
        repoURI = repo;
    }

    public String getRepoURI() {
        return repoURI == null ? null : repoURI.trim();
    }

    @ValidateBean.Label("TFS User")
    @ValidateBean.Ordering(2)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Team Foundation Server user name")
    public void setUser(String user) {
        this.user = user;
    }

    public String getUser() {
        return user;
    }

    @ValidateBean.Label("TFS Personal access token")
    @ValidateBean.Ordering(3)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Team Foundation Server Personal access token")
    @ValidateBean.AuthToken
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @ValidateBean.Undocumented
    @ValidateBean.Optional
    public void setProject(String project) { this.project = project; }
    public String getProject() { return project; }

    @Override
    public String computeUrlToWorkItem(String ref) {
        if (getRepoURI() == null || ref == null) {
            return null;
        }

        return getRepoUri() + "/" + getProject() + "/_workitems?id=" + ref;
    }

    @Override
    public String computeUrlToWorkItem() {
        // Produces the same URL with the literal text "$1" where the id goes.
        return computeUrlToWorkItem("$1");
    }

    /**
     * JsonIgnore keeps this derived value out of the JSON, so only repoURI is persisted.
     */
    @JsonIgnore
    public String getRepoUri() {
        if (getRepoURI() == null) {
            return null;
        }

        if (getRepoURI().endsWith("/")) {
            return getRepoURI().substring(0, getRepoURI().length() - 1);
        }

        return getRepoURI();
    }


    /**
     * An empty string means valid; a blank URL returns at once, so the URL parse below only runs
     * on non-blank text.
     */
    public String validateMinimum() {
        String error = "";
            if (StringUtils.isBlank(getRepoURI())) {
                error = "TFS URL must not be blank.";
                return error;
            }
            try {
                // Only checks syntax and a known protocol through java.net.URL; no connection is
                // made.
                new URL(getRepoURI());
            } catch (MalformedURLException e) {
                error = "The value given for TFS URL does not appear to be a valid URL.";
            }
            return error;
    }
}
