/*
 * Holds the settings for linking a GitHub repository: repo URI, API token, optional webhook
 * secret, tracked and ignored branches, status-check and reviewer flags, and the pull request
 * action after a review ends. It also derives further values from those settings. The URI and
 * token getters trim on read, and the derived getters (getRepoUri, getRepoName, getApiHost,
 * getBranches, isGitHubEnterprise) build on those getters. The derived getters are marked
 * @JsonIgnore so Jackson leaves them out of serialized form. validateMinimum reports one message,
 * while validateFields gathers every problem into a list.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.google.common.base.Splitter;
import com.welvitro.beans.ValidateBean;
import com.welvitro.beans.ValidateBean.AuthToken;
import com.welvitro.beans.ValidateBean.ClientAffinity;
import com.welvitro.beans.ValidateBean.Description;
import com.welvitro.beans.ValidateBean.Label;
import com.welvitro.beans.ValidateBean.MaxLength;
import com.welvitro.beans.ValidateBean.Optional;
import com.welvitro.beans.ValidateBean.Ordering;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.WorkItemRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.WebhookSecretConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.statuscheck.StatusCheckRequiredConfig;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class GitHubConfig extends PrRemoteSystemConfig implements  StatusCheckRequiredConfig, WebhookSecretConfig,  WorkItemRemoteSystemConfig{

    public static final Log log = LogFactory.getLog(GitHubConfig.class);


    @Override
    @Label("GitHub repo URI")
    @Ordering(1)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @Description("GitHub repo clone URI, e.g. https://github.com/torvalds/linux.git")
    public void setRepoURI(String repo) {
        if (repo.endsWith("/"))
            repo = repo.substring(0, repo.length() - 1);
        this.repoURI = repo;
    }

    @Override
    public String getRepoURI() {
        // Trimming happens on read, so the stored field may still carry surrounding whitespace;
        // the API token and secret getters follow the same rule.
        return repoURI == null ? null : repoURI.trim();
    }

    private String repoURI;

    @Override
    @Label("GitHub API token")
    @Ordering(2)
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    @Description("API token for this repository")
    @AuthToken(firstHiddenCharIndex = 2, lastHiddenCharIndex = 2)
    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    @Override
    public String getApiToken() {
        return apiToken == null ? null : apiToken.trim();
    }

    private String apiToken;

    @Override
    @Label("Webhooks Secret token")
    @Ordering(3)
    @Optional
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    @Description("Secret token to verify webhooks events. If provided, must be at least 8 characters")
    @AuthToken(firstHiddenCharIndex = 2, lastHiddenCharIndex = 2)
    public void setSecretToken(String secretToken) {
        this.secretToken = secretToken;
    }

    @Override
    public String getSecretToken() {
        return secretToken == null ? null : secretToken.trim();
    }

    private String secretToken;

    @Override
    @Label("Branches to track")
    @Ordering(4)
    @Optional
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    @MaxLength(1000)
    public void setBranch(String branch) {
        this.branch = branch;
    }
    private String branch;

    @Override
    public String getBranch() {
        return branch;
    }

    @Override
    @Label("Ignore pushes for branches")
    @Ordering(5)
    @Optional
    @MaxLength(1000)
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    public void setBranchToIgnorePushes(String branchToIgnorePushes) {
        this.branchToIgnorePushes = branchToIgnorePushes;
    }

    /**
     * Maps display text such as "Merge Pull Request" back to the enum constant; text that matches
     * no constant sets null.
     */
    @Override
    protected void setAutoMergeFromString(String autoMerge) {
        setAutoMerge(GithubAutoMerge.forValue(autoMerge));
    }

    @Override
    protected void setAutoCloseFromString(String autoClose) {
        setAutoClose(GithubAutoClose.forValue(autoClose));
    }

    private String branchToIgnorePushes;
    @Override
    public String getBranchToIgnorePushes() {
        return branchToIgnorePushes;
    }

    @Override
    @Label("Status check required")
    @Ordering(6)
    @Optional
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    @Description("Enforce status checks for the main branch and all tracked branches")
    public void setStatusCheckRequired(Boolean statusCheckRequired) {
        this.statusCheckRequired = statusCheckRequired;
    }

    @Override
    public Boolean isStatusCheckRequired() {
        return statusCheckRequired;
    }

    private Boolean statusCheckRequired;

    @Label("When review completed")
    @Ordering(7)
    @Optional
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    @Description("Action on pull request when review is completed.")
    public void setAutoMerge(GithubAutoMerge autoMerge) {
        this.autoMerge = autoMerge;
    }

    public GithubAutoMerge getAutoMerge() {
        return autoMerge;
    }

    private GithubAutoMerge autoMerge;

    @Label("When review canceled/deleted/rejected")
    @Ordering(8)
    @Optional
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    @Description("Action on pull request when review is canceled / deleted / rejected.")
    public void setAutoClose(GithubAutoClose autoClose) {
        this.autoClose = autoClose;
    }

    public GithubAutoClose getAutoClose() {
        return autoClose;
    }

    private GithubAutoClose autoClose;

    @Override
    @Label("Auto assign reviewers")
    @Ordering(102)
    @Optional
    @ClientAffinity(includes = ClientAffinity.Client.SERVER)
    @Description("Auto assign pull request reviewers when review is created")
    public void setAssignReviewers(Boolean assignReviewers) {
        this.assignReviewers = assignReviewers;
    }

    @Override
    public Boolean isAssignReviewers() {
        return assignReviewers;
    }

    /**
     * Unlike the other Boolean settings here, which start as null, this one starts as false.
     */
    private Boolean assignReviewers = false;

    @Override
    @JsonIgnore
    public String getRepoUri()
    {
        return StringUtils.removeEnd(getRepoURI(), ".git");
    }

    @Override
    @JsonIgnore
    public String getRepoName() {
        String repoURI = getRepoURI();
        if (org.apache.commons.lang.StringUtils.isEmpty(repoURI))
            return null;
        else {
            try {
                URL url = new URL(repoURI);
                return StringUtils.removeEnd(url.getPath(), ".git").substring(1);
            } catch (MalformedURLException e) {
                // A blank or unparsable URI yields null here, whereas getApiHost returns an empty
                // string in the same cases.
                return null;
            }
        }
    }

    @JsonIgnore
    public String getApiHost() {
        String repoURI = getRepoUri();
        if (org.apache.commons.lang.StringUtils.isEmpty(repoURI))
            return "";
        try {
            URL url  = new URL(repoURI);
            String host = url.getProtocol() + "://" + url.getHost();
            // URL.getPort returns -1 when the URI names no port, so the default port is left
            // implicit.
            if(url.getPort() != -1)
                host = host + ":" + url.getPort();
            return host;
        } catch (MalformedURLException e) {
            return "";
        }
    }

    @Override
    @JsonIgnore
    public List<String> getBranches() {
        // A blank setting falls back to the single branch "master"; otherwise "main, dev,," splits
        // on commas into [main, dev], with spaces trimmed and empty pieces dropped.
        String branches = org.apache.commons.lang.StringUtils.isEmpty(getBranch()) ? "master" : getBranch();
        return Splitter.on(",").omitEmptyStrings().trimResults().splitToList(branches);
    }

    @Override
    public String computeUrlToWorkItem(String ref) {
        return "";
    }

    private boolean isValidUrl(String urlStr) {
        try {
            new URL(urlStr);
            return true;
        } catch (MalformedURLException ex) {
            return false;
        }
    }

    @Override
    @JsonIgnore
    public String validateMinimum() {
        // Returns at most one message, and an empty string means no problem. Both checks assign
        // the same variable, so when URI and token are both blank, the token message, set last, is
        // returned.
        String error = "";
        if (org.apache.commons.lang.StringUtils.isEmpty(getRepoURI())) {
            error = "Repository URI must not be blank";
        }
        if (org.apache.commons.lang.StringUtils.isEmpty(getApiToken())) {
            error = "Private token value must not be blank";
        }
        return error;
    }

    @Override
    @JsonIgnore
    public List<String> validateFields() {
        // Unlike validateMinimum, collects every problem, so an empty list means all checks
        // passed.
        List<String> errors = new ArrayList<String>();
        String repoURI = getRepoURI();
        if (org.apache.commons.lang.StringUtils.isEmpty(repoURI)) {
            errors.add("Repository URI is empty");
        }
        else {
            if (!isValidUrl(repoURI)) {
                errors.add("Repository URI has wrong format");
            }
        }
        String apiToken = getApiToken();
        if (org.apache.commons.lang.StringUtils.isEmpty(apiToken))
            errors.add("API token is empty");
        else
            if (apiToken.length() != 40)
                errors.add("API token length must be 40 characters");
        String secretToken = getSecretToken();
        // The secret is optional: a blank value passes, but any non-blank value shorter than 8
        // characters, such as "abc123", is reported.
        if (org.apache.commons.lang.StringUtils.isNotEmpty(secretToken) && secretToken.length() < 8){
                errors.add("Secret token length must be at least 8 characters");
        }

        return errors;
    }

    @Override
    public String computeUrlToWorkItem() {
        return "";
    }

    @JsonIgnore
    public boolean isGitHubEnterprise() {
        return !getRepoURI().startsWith("https://github.com");
    }
}
