/*
 * Configures polling of a GitHub or GitHub Enterprise repository. Annotated setters describe the
 * form fields, and the getters trim the repo URI, token and API URI. Derived getters give the repo
 * name, the poll interval in milliseconds and whether the target is Enterprise. validateMinimum
 * checks only the two required fields, validateFields checks each field's format and how the repo
 * and API URIs fit together, and testConnection runs validateFields first and contacts GitHub only
 * when it finds no errors. Enterprise mode is decided from the repo URI, not from whether an API
 * URI is set.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.polling;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.github.GithubAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.github.GithubAutoMerge;
import com.welvitro.ccollab.datamodel.remotesystem.service.connection.TestConnectionConfig;
import com.squareup.okhttp.OkHttpClient;
import com.squareup.okhttp.OkUrlFactory;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Pattern;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.kohsuke.github.GHRepository;
import org.kohsuke.github.GitHub;
import org.kohsuke.github.GitHubBuilder;
import org.kohsuke.github.extras.OkHttpConnector;

public class GitHubConfigPolling extends PrRemoteSystemConfig implements TestConnectionConfig {

    public static final Log log = LogFactory
            .getLog(GitHubConfigPolling.class);

    /**
     * Used when no interval is set; a configured interval is in seconds and getPullInterval
     * converts it to milliseconds.
     */
    private static final int DEFAULT_PULLING_INTERVAL = 3000; // In Milliseconds
    private static final String GITHUB_HOST = "github.com";
    /**
     * Must match the whole API URI, so a path ending in "/api/v3" or "/api/v3/" passes and one
     * ending in "/api/v3/x" fails.
     */
    private static final String URI_API_ENDS_WITH = ".*\\/api\\/v3\\/?$";

    private String repoURI;
    private String apiToken;
    private String branch;
    private String apiURI;
    private String branchToIgnorePushes;
    /**
     * Kept as the raw text entered and parsed again on each getPullInterval call.
     */
    private String pullingInterval;
    private GithubAutoMerge autoMerge;
    private GithubAutoClose autoClose;

    @Override
    @ValidateBean.Label("GitHub repo URI")
    @ValidateBean.Ordering(1)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("GitHub repo clone URI, e.g. https://github.com/torvalds/linux.git")
    public void setRepoURI(String repoName) {
        this.repoURI = repoName;
    }

    @Override
    public String getRepoURI() {
        // Trimmed on read, so trailing spaces in the stored value don't break the ".git" suffix
        // check or the host prefix test.
        return repoURI == null ? null : repoURI.trim();
    }

    @Override
    @ValidateBean.Label("GitHub API token")
    @ValidateBean.Ordering(2)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("API token for this repository")
    @ValidateBean.AuthToken(firstHiddenCharIndex = 2, lastHiddenCharIndex = 2)
    public void setApiToken(String apiToken) {
        this.apiToken = apiToken;
    }

    @Override
    public String getApiToken() {
        return apiToken == null ? null : apiToken.trim();
    }

    @Override
    @ValidateBean.Optional
    @ValidateBean.Label("Branches to track")
    @ValidateBean.MaxLength(1000)
    @ValidateBean.Ordering(3)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    public void setBranch(String branch) {
        this.branch = branch;
    }

    @Override
    public String getBranch() {
        // Returned untrimmed, unlike the URI and token getters.
        return branch;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("Endpoint URI")
    @ValidateBean.Ordering(4)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("API URI of GitHub Enterprise (if applicable), e.g. https://github.mycompany.com/api/v3")
    public void setApiURI(String apiURI) {
        this.apiURI = apiURI;
    }

    public String getApiURI() {
        return apiURI == null ? null : apiURI.trim();
    }

    @Override
    @ValidateBean.Optional
    @ValidateBean.Label("Ignore pushes for branches")
    @ValidateBean.MaxLength(1000)
    @ValidateBean.Ordering(5)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    public void setBranchToIgnorePushes(String branchToIgnorePushes) {
        this.branchToIgnorePushes = branchToIgnorePushes;
    }

    @Override
    public String getBranchToIgnorePushes() {
        return branchToIgnorePushes;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("GitHub Pulling Interval")
    @ValidateBean.Ordering(6)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("GitHub server pulling interval in seconds. If left empty, 3 seconds will be used")
    public void setPullingInterval(String pullingInterval) {
        this.pullingInterval = pullingInterval;
    }

    public String getPullingInterval() {
        return pullingInterval;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("When review completed")
    @ValidateBean.Ordering(7)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Action on pull request when review is completed.")
    public void setAutoMerge(GithubAutoMerge autoMerge) {
        this.autoMerge = autoMerge;
    }

    public GithubAutoMerge getAutoMerge() {
        return autoMerge;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("When review canceled/deleted/rejected")
    @ValidateBean.Ordering(8)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Action on pull request when review is canceled / deleted / rejected.")
    public void setAutoClose(GithubAutoClose autoClose) {
        this.autoClose = autoClose;
    }

    public GithubAutoClose getAutoClose() {
        return autoClose;
    }


    @Override
    @JsonIgnore
    public String getRepoUri() {
        // Drops only a trailing ".git" from the trimmed repo URI.
        return StringUtils.removeEnd(getRepoURI(), ".git");
    }

    @Override
    @JsonIgnore
    public String getRepoName() {
        String repoURI = getRepoURI();
        if (StringUtils.isEmpty(repoURI)) {
            return null;
        }
        try {
            URL url = new URL(repoURI);
            // Takes the URL path without ".git" and without its leading slash, so a path
            // "/owner/repo.git" gives "owner/repo"; a blank or unparsable URI gives null.
            return StringUtils.removeEnd(url.getPath(), ".git").substring(1);
        } catch (MalformedURLException e) {
            return null;
        }
    }

    @JsonIgnore
    public int getPullInterval() {
        // Converts seconds to milliseconds: "5" gives 5000, and empty or null gives 3000.
        // Non-numeric text throws NumberFormatException here; validateFields reports such text as
        // an error.
        return StringUtils.isNotEmpty(getPullingInterval()) ? Integer.parseInt(getPullingInterval()) * 1000 : DEFAULT_PULLING_INTERVAL;
    }

    /**
     * Returns null instead of throwing, so each caller can add its own message.
     */
    private static URL parseURL(String urlStr) {
        URL url;
        try {
            url = new URL(urlStr);
        } catch (MalformedURLException ex) {
            url = null;
        }
        return url;
    }

    @Override
    @JsonIgnore
    public String validateMinimum() {
        // An empty string means valid. The token check runs second and overwrites the URI message,
        // so only one message is returned even when both fields are blank.
        String error = "";

        if (StringUtils.isEmpty(getRepoURI())) {
            error = "Repository URI must not be blank.";
        }
        if (StringUtils.isEmpty(getApiToken())) {
            error = "GitHub API token value must not be blank.";
        }
        return error;
    }

    @Override
    @JsonIgnore
    public List<String> validateFields() {

        List<String> errors = new ArrayList<String>();
        // Both flags are set only when the repo URI parses, so the cross-checks against the API
        // URI below skip a malformed repo URI instead of adding further errors.
        boolean pointsToGithub = false;
        boolean validRepoURI = false;

        // repoURI
        String repoURI = getRepoURI();
        if (StringUtils.isEmpty(repoURI)) {
            errors.add("Repository URI is empty");
        } else {
            URL parsedRepoURL = parseURL(repoURI);
            if (parsedRepoURL == null) {
                errors.add("Repository URI has wrong format");
            } else {
                validRepoURI = true;
                pointsToGithub = parsedRepoURL.getHost().equals(GITHUB_HOST);
                if (!repoURI.endsWith(".git")) {
                    errors.add("Repository URI must end with \".git\"");
                }
            }
        }

        // API token
        String apiToken = getApiToken();
        if (StringUtils.isEmpty(apiToken)) {
            errors.add("API token is empty");
        } else {
            // The token length is fixed at 40 characters after trimming.
            if (apiToken.length() != 40) {
                errors.add("API token length must be 40 characters");
            }
        }

        // apiURI
        String apiURI = getApiURI();
        if (StringUtils.isNotEmpty(apiURI)) {
            URL parsedAPIurl = parseURL(apiURI);
            if (parsedAPIurl == null) {
                errors.add("API URI has wrong format");
            } else {
                // An API URI means Enterprise, so a repo URI on the public host is a mismatch.
                if (validRepoURI && pointsToGithub) {
                    errors.add("Repository URI should not point to github.com if you use GitHub Enterprise");
                }
                if (!Pattern.matches(URI_API_ENDS_WITH, apiURI)) {
                    errors.add("API URI must end with \"/api/v3\"");
                }
                if (parsedAPIurl.getHost().equals(GITHUB_HOST)) {
                    errors.add("API URI should not point to github.com if you use GitHub Enterprise");
                }
            }
        } else {
            // Without an API URI, the repo is expected on the public host.
            if (validRepoURI && !pointsToGithub) {
                errors.add("Repository URI should point to github.com");
            }
        }

        // Pulling interval
        if (StringUtils.isNotEmpty(getPullingInterval())) {
            try {
                // Only parseability is checked here; the parsed value is discarded.
                Integer.parseInt(getPullingInterval());
            } catch (NumberFormatException e){
                errors.add("Pulling interval must be positive integer");
            }
        }

        return errors;
    }


    @Override
    public List<String> testConnection() {

        // Any format error ends the test before network access, which also ensures
        // isGitHubEnterprise receives a non-empty repo URI.
        List<String> errors = validateFields();
        if (!errors.isEmpty()) {
            return errors;
        }

        // FileNotFoundException and SSLHandshakeException are subtypes of IOException, so they are
        // caught before the general IOException to give each its own message.
        try {
            // Authenticates with the trimmed token over an OkHttp-based connector, and uses the
            // default endpoint unless the repo URI marks the target as Enterprise.
            GitHubBuilder gitHubBuilder = new GitHubBuilder()
                    .withOAuthToken(getApiToken())
                    .withConnector(new OkHttpConnector(new OkUrlFactory(new OkHttpClient())));
            if (isGitHubEnterprise()) {
                gitHubBuilder.withEndpoint(apiURI);
            }
            GitHub gitHub = gitHubBuilder.build();
            GHRepository repository = gitHub.getRepository(getRepoName());
            // A missing repository or a non-positive id is reported as nonexistent.
            if (repository == null || repository.getId() <= 0) {
                errors.add("Repository doesn't exist");
            }
        } catch (FileNotFoundException e) {
            errors.add("Can`t reach specified repository");
            log.error(e, e);
        } catch (SSLHandshakeException e) {
            // only reported for GitHub Enterprise servers
            if (isGitHubEnterprise()) {
                errors.add("Additional SSL configuration required");
                log.error(e, e);
            }
        } catch (IOException e) {
            errors.add("Network is unreachable");
            log.error(e, e);
        }
        return errors;
    }

    @JsonIgnore
    public boolean isGitHubEnterprise() {
        return !getRepoURI().startsWith("https://" + GITHUB_HOST);
    }
}
