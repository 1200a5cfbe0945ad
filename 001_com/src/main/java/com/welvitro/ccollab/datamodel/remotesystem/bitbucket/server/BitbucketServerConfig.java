package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketAutoClose;
import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.BitbucketBaseConfig;

import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;

/**
 * Holds the settings for one Bitbucket Server repository and derives the server and REST URLs from
 * its repository URI. setRepoURI normalizes the input. The derived getters then split the result
 * at "/projects/" or "/users/" into a base URL and a repository path, and join them to the API
 * prefix. Two validators check that the URI, username and password are present, and one of them
 * also checks the URI format.
 */
public class BitbucketServerConfig extends BitbucketBaseConfig {

    public static final String MESSAGE_REPOSITORY_URI_IS_EMPTY = "Repository URI is empty";
    public static final String MESSAGE_USERNAME_IS_EMPTY = "Username is empty";
    public static final String MESSAGE_PASSWORD_IS_EMPTY = "Password is empty";

    private String repoURI;
    private String username;
    private String password;
    private BitbucketServerAutoMerge autoMerge;

    @Override
    @ValidateBean.Label("Bitbucket repo URI")
    @ValidateBean.Ordering(1)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Bitbucket Server repo URI, e.g. http://hostname/projects/PROJ/repos/my_repo")
    public void setRepoURI(String repo) {
        if (repo.endsWith("/")) {
            repo = repo.substring(0, repo.length() - 1);
        }

        //Convert a clone URL into the repository URL form
        if (repo.contains("@") && repo.contains(".git")){
            // The greedy user pattern removes everything from "//" up to the last "@".
            String userNameRegex = "//(.*)@";
            String repoNameRegex = "([A-Za-z0-9-_]+)\\.git";

            Pattern pattern = Pattern.compile(repoNameRegex);
            Matcher matcher = pattern.matcher(repo);
            String repoName = "";
            // Keeps the last match, so the name just before the final ".git" wins.
            while (matcher.find()) {
                repoName = matcher.group(1);
            }

            repo = repo.replaceAll(userNameRegex, "//").replaceAll("scm", "projects").replaceAll(repoNameRegex, "repos/" + repoName);
        }

        this.repoURI = repo;
    }

    @Override
    protected void setAutoMergeFromString(String autoMerge) {
        // Text that matches no display name leaves autoMerge null.
        setAutoMerge(BitbucketServerAutoMerge.forValue(autoMerge));
    }

    @Override
    protected void setAutoCloseFromString(String autoClose) {
        setAutoClose(BitbucketAutoClose.forValue(autoClose));
    }

    @Override
    public String getRepoURI() {
        // Trimming happens here rather than in the setter, so a stored value with trailing spaces
        // was checked for a trailing slash before they were removed.
        return repoURI == null ? null : repoURI.trim();
    }

    @Override
    @ValidateBean.Optional
    @ValidateBean.Label("Admin username")
    @ValidateBean.Ordering(2)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Bitbucket administrator username")
    public void setUsername(String username) {
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    @ValidateBean.Optional
    @ValidateBean.Label("Admin password")
    @ValidateBean.Ordering(3)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Bitbucket administrator password")
    @ValidateBean.Password
    public void setPassword(String password) {
        this.password = password;
    }

    public String getPassword() {
        return password;
    }

    @ValidateBean.Optional
    @ValidateBean.Label("When review completed")
    @ValidateBean.Ordering(6)
    @ValidateBean.ClientAffinity(includes = ValidateBean.ClientAffinity.Client.SERVER)
    @ValidateBean.Description("Action on pull request when review is completed.")
    public void setAutoMerge(BitbucketServerAutoMerge autoMerge) {
        this.autoMerge = autoMerge;
    }

    public BitbucketServerAutoMerge getAutoMerge() {
        return autoMerge;
    }

    @JsonIgnore
    @Override
    public String getRepoUri() {
        // Drops "/browse" so that a URI copied from the browse page gives the same repository
        // path.
        return getRepoURI().replace("/browse", "");
    }

    @JsonIgnore
    public String getBaseUrl() {
        if ((getRepoURI().contains("/projects/"))) {
            return getRepoUri().substring(0, getRepoUri().indexOf("/projects/"));
        } else {
            return getRepoUri().substring(0, getRepoUri().indexOf("/users/"));
        }
    }

    @JsonIgnore
    public String getBaseApiUrl() {
        return getBaseUrl() + "/rest/api/1.0";
    }

    @JsonIgnore
    @Override
    public String getRepoName() {
        // Returns the remainder after the base, such as "/projects/P/repos/r", which begins with a
        // slash and is appended directly in getRepoApiUrl.
        return getRepoUri().substring(getBaseUrl().length());
    }

    @JsonIgnore
    public String getRepoApiUrl() {
        return getBaseApiUrl() + getRepoName();
    }

    @JsonIgnore
    public String getTestUrl() {
        return getRepoApiUrl();
    }

    @JsonIgnore
    @Override
    public String validateMinimum() {
        // Returns one message, or an empty string when all three are set; later checks overwrite
        // earlier ones, so a missing password is reported ahead of username and URI.
        String error = "";
        if (StringUtils.isEmpty(getRepoURI())) {
            error = MESSAGE_REPOSITORY_URI_IS_EMPTY;
        }
        if (StringUtils.isEmpty(getUsername())) {
            error = MESSAGE_USERNAME_IS_EMPTY;
        }
        if (StringUtils.isEmpty(getPassword())) {
            error = MESSAGE_PASSWORD_IS_EMPTY;
        }
        return error;
    }

    @JsonIgnore
    @Override
    public List<String> validateFields() {
        // Collects every problem in order; the URI format is checked only when the URI is not
        // empty.
        List<String> errors = new ArrayList<String>();
        String repoURI = getRepoURI();
        if (StringUtils.isEmpty(repoURI)) {
            errors.add(MESSAGE_REPOSITORY_URI_IS_EMPTY);
        } else if (!isValidUrl(repoURI)) {
            errors.add("Repository URI has wrong format");
        }
        if (StringUtils.isEmpty(getUsername())) {
            errors.add(MESSAGE_USERNAME_IS_EMPTY);
        }
        if (StringUtils.isEmpty(getPassword())) {
            errors.add(MESSAGE_PASSWORD_IS_EMPTY);
        }
        return errors;
    }

    @Override
    protected boolean isValidUrl(String url) {
        // Format checking is left entirely to BitbucketServerUrlConverter.
        return new BitbucketServerUrlConverter(url).isUrlValid();
    }

    @JsonIgnore
    @Override
    public String getApiToken() {
        // The API token is the stored password, so this and getUser give the credentials used for
        // basic authentication.
        return password;
    }

    @JsonIgnore
    @Override
    public String getUser() {
        return getUsername();
    }
}
