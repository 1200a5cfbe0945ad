/*
 * Stores the settings as a bean whose setter annotations place seven fields in order in the
 * settings form, four of them optional. The phase and participant flags are Boolean, so an unset
 * flag is null rather than false. Helpers build issue links, fetch the server's project keys
 * through JiraProcessor and create an HttpClient that sends the credentials preemptively. The
 * class also holds the static splitProjects and validateUrl, which JiraConfigJson reuses.
 */
package com.welvitro.ccollab.datamodel.remotesystem.jira;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.lang.StringUtils;

/**
 * Settings of the JIRA integration that creates an issue per review and keeps its phase and
 * participants in step: server URL, credentials, projects and the type of the issues created.
 */
public class JiraLegacyConfigJson extends RemoteSystemConfig {
    private String url;
    private String username;
    private String password;
    private String projects;
    private String issueType;
    /**
     * Boolean wrapper, so it is null until set; unboxing the result of isUpdateReviewPhase into a
     * boolean would then throw NullPointerException. The same holds for the participants flag.
     */
    private Boolean updateReviewPhase;
    private Boolean updateReviewParticipants;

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

    @ValidateBean.Label("Issue type")
    @ValidateBean.Ordering(5)
    @ValidateBean.Optional
    public void setIssueType(String issueType) {
        this.issueType = issueType;
    }

    public String getIssueType() {
        return issueType;
    }

    @ValidateBean.Label("Update review phase")
    @ValidateBean.Ordering(6)
    @ValidateBean.Optional
    public void setUpdateReviewPhase(Boolean updateReviewPhase) {
        this.updateReviewPhase = updateReviewPhase;
    }

    public Boolean isUpdateReviewPhase() {
        return updateReviewPhase;
    }

    @ValidateBean.Label("Update review participants")
    @ValidateBean.Ordering(7)
    @ValidateBean.Optional
    public void setUpdateReviewParticipants(Boolean updateReviewParticipants) {
        this.updateReviewParticipants = updateReviewParticipants;
    }

    public Boolean isUpdateReviewParticipants() {
        return updateReviewParticipants;
    }

    /**
     * The URL without surrounding blanks and trailing slashes.
     */
    @JsonIgnore
    public String getCleanUrl() {
        return url == null ? null : StringUtils.stripEnd(url.trim(), "/");
    }

    /**
     * The web address of the JIRA issue with the given key, as JiraConfigJson forms it.
     */
    @JsonIgnore
    public String getJiraTicketLink(String issueKey) {
        return getCleanUrl() + "/browse/" + issueKey;
    }

    @JsonIgnore
    public List<String> getProjectList() {
        return splitProjects(projects);
    }

    /**
     * Keys of all projects on the server, comma-separated.
     */
    public String serverJiraProjects() throws RemoteSystemIntegrationException {
        // Queries the cleaned URL with the stored username and password; failures reach the caller
        // as RemoteSystemIntegrationException.
        return JiraProcessor.loadProjectKeys(getCleanUrl(), username, password);
    }

    /**
     * Client that sends the credentials with every request.
     */
    public HttpClient getBaseAuthenticationClient(String user, String pass) {
        // A new client is built on every call, and nothing is kept between calls.
        HttpClient client = new HttpClient();
        // Preemptive mode sends the credentials with the first request instead of waiting for a
        // 401 challenge.
        client.getParams().setAuthenticationPreemptive(true);
        // AuthScope.ANY offers these credentials to any host, port and realm the client contacts.
        client.getState().setCredentials(AuthScope.ANY, new UsernamePasswordCredentials(user, pass));
        return client;
    }

    @Override
    @JsonIgnore
    public String getRepoUri() {
        return getCleanUrl();
    }

    @Override
    public String validateMinimum() {
        return validateUrl(url);
    }

    static List<String> splitProjects(String projects) {
        // Blank entries are skipped and the rest are trimmed: " ABC, ,DEF ," gives ["ABC", "DEF"],
        // and null gives an empty list.
        List<String> result = new ArrayList<>();
        if (projects != null) {
            for (String project : projects.split(",")) {
                if (StringUtils.isNotBlank(project)) {
                    result.add(project.trim());
                }
            }
        }
        return result;
    }

    /**
     * Empty when the URL is set and well formed, otherwise the message to show.
     */
    static String validateUrl(String url) {
        // Blank covers null, empty and whitespace-only input.
        if (StringUtils.isBlank(url)) {
            return "JIRA URL must not be blank.";
        }
        try {
            // The URL is built only to parse the text. Surrounding blanks are trimmed first, and
            // text without a scheme, such as "jira.example.com", fails with MalformedURLException.
            new URL(url.trim());
        } catch (MalformedURLException e) {
            return "The value given for JIRA URL does not appear to be a valid URL.";
        }
        return "";
    }
}
