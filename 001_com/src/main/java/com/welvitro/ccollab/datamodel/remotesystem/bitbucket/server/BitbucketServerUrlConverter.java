/*
 * Splits a Bitbucket Server repository URL into host, authority, project, project key and
 * repository, and rebuilds path forms from those parts. The constructor or setUrl stores the URL
 * with every "/browse" removed. Each getter matches one static pattern against that URL and caches
 * a non-empty result in its field, so later calls skip matching; init sets only url. The composite
 * getters call getProject, getProjectKey and getRepo. isUrlValid compares the stored URL with
 * getHost plus getProjectRepoFullName.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import javax.annotation.Nonnull;

import static org.apache.commons.lang.StringUtils.isNotEmpty;

public class BitbucketServerUrlConverter extends RemoteSystemUrlConverter {

    private static final String URL_PREFIX = "^(http[s]?://www\\.|http[s]?://|www\\.)";
    private static final Pattern HOST = Pattern.compile("((http://|https://).+)/(projects|users)");
    /**
     * Matches only when the key does not start with "~"; greedy .+ reaches the last "/repos/".
     */
    private static final Pattern PROJECT = Pattern.compile("/projects/([^~].+)/repos/");
    private static final Pattern USER_PROJECT = Pattern.compile("/projects/~(.+)/repos/");
    /**
     * The lazy group stops at the next slash or at the end, so "/repos/app/commits/x" gives "app".
     */
    private static final Pattern REPO = Pattern.compile("/repos/(.*?)(/|\\z)");
    private static final Pattern USER = Pattern.compile("/users/(.+)/repos/");

    private String url;
    private String cleanUrl = "";
    private String host = "";
    private String authority = "";
    private String project = "";
    private String projectKey = "";
    private String repo = "";
    private String projectFullName = "";
    private String repoFullName = "";
    private String projectRepoNameForAPI = "";
    private String projectRepoName = "";

    public BitbucketServerUrlConverter() {
        super();
    }

    public BitbucketServerUrlConverter(@Nonnull String url) {
        super();
        init(url);
    }

    @Override
    public void setUrl(String url) {
        init(url);
    }

    private void init(@Nonnull String url) {
        this.url = url.replace("/browse", "");
    }


    public boolean isUrlValid() {
        return url.replace("~", "").equalsIgnoreCase(getHost() + getProjectRepoFullName());
    }

    /**
     * Bitbucket server locates a user repository like /projects/~Login/repos,
     * while the same user repository is also reachable as /users/login.
     * The /projects/~LOGIN/repos part is rewritten to /users/login/repos.
     */
    public String getCleanUrl() {
        if (isNotEmpty(cleanUrl)) {
            return cleanUrl;
        }

        // Group 1 carries "/repos", so "/projects/~Login/repos" becomes "/users/login/repos".
        Matcher matcher = Pattern.compile("/projects/~(.+/repos)").matcher(url);
        if (matcher.find()) {
            cleanUrl = matcher.replaceFirst("/users/" + matcher.group(1).toLowerCase());
        } else {
            cleanUrl = url;
        }
        return cleanUrl;
    }

    public String getHost() {
        if (isNotEmpty(host)) {
            return host;
        }

        Matcher matcher = HOST.matcher(url);
        if (matcher.find()) {
            host = matcher.group(1);
        }
        return host;
    }

    public String getAuthority() {
        if (isNotEmpty(authority)) {
            return authority;
        }

        Matcher matcher = HOST.matcher(url);
        if (matcher.find()) {
            authority = matcher.group(1);
        }

        authority = authority.replaceFirst(URL_PREFIX, "");
        return authority;
    }

    public String getProject() {
        if (isNotEmpty(project)) {
            return project;
        }

        Matcher projectMatcher = PROJECT.matcher(url);
        if (projectMatcher.find()) {
            project = projectMatcher.group(1);
        }

        Matcher userProjectMatcher = USER_PROJECT.matcher(url);
        if (userProjectMatcher.find()) {
            project = userProjectMatcher.group(1).toLowerCase();
        }

        Matcher userRepoMatcher = USER.matcher(url);
        if (userRepoMatcher.find()) {
            project = userRepoMatcher.group(1);
        }

        return project;
    }


    public String getProjectKey() {
        if (isNotEmpty(projectKey)) {
            return projectKey;
        }

        Matcher matcher = PROJECT.matcher(url);

        // A plain project key is returned as the project and is not stored in projectKey.
        if (matcher.find()) {
            return getProject();
        }

        // Both user forms give "~" plus the login in upper case: "/users/login/repos/app" gives
        // "~LOGIN".
        projectKey = "~" + getProject().toUpperCase();
        return projectKey;
    }

    public String getRepo() {
        if (isNotEmpty(repo)) {
            return repo;
        }

        Matcher matcher = REPO.matcher(url);
        if (matcher.find()) {
            repo = matcher.group(1);
        }
        return repo;
    }

    @Override
    public String getRepoFullName() {
        if (isNotEmpty(repoFullName)) {
            return repoFullName;
        }

        // For example "PRJ/app", or "login/app" for a user repository.
        repoFullName = getProject() + "/" + getRepo();
        return repoFullName;
    }

    public String getProjectFullName() {
        if (isNotEmpty(projectFullName)) {
            return projectFullName;
        }

        // A /users/LOGIN/repos/ part, as getProject reads it, selects the user form.
        if (USER.matcher(url).find()) {
            projectFullName = "/users/" + getProject();
        } else {
            projectFullName = "/projects/" + getProject();
        }
        return projectFullName;
    }

    /**
     * We need this method for using in URLs of projects
     * that are used in API requests.
     *
     * @return the project/repository name in format for API
     * like /projects/{PROJECT_KEY}/repos/{REPO_NAME}
     */
    public String getProjectRepoFullNameForAPI() {
        if (isNotEmpty(projectRepoNameForAPI)) {
            return projectRepoNameForAPI;
        }
        // User repositories also take the /projects form here: "/projects/~LOGIN/repos/app".
        projectRepoNameForAPI = "/projects/" + getProjectKey() + "/repos/" + getRepo();
        return projectRepoNameForAPI;
    }

    public String getProjectRepoFullName() {
        if (isNotEmpty(projectRepoName)) {
            return projectRepoName;
        }

        if (USER.matcher(url).find()) {
            projectRepoName = "/users/" + getProject() + "/repos/" + getRepo();
        } else  {
            projectRepoName = "/projects/" + getProject() + "/repos/" + getRepo();
        }
        return projectRepoName;
    }

    @Override
    public String getAuthorityAndPath() {
        // For example "host/projects/PRJ" or "host/users/login".
        return getAuthority() + getProjectFullName();
    }

}
