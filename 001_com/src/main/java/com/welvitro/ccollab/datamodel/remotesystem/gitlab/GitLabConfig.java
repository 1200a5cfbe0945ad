/*
 * Holds the settings for one GitLab connection: repository URI, private token, webhook secret
 * token, branch filters, merge and close actions, and group sync. It derives a project path, host
 * and repository name from the URI. The setters carry ValidateBean annotations that label, order
 * and constrain the fields. setRepoURI normalises the URI on write, the getters trim it and the
 * tokens on read, and getRepoUri then drops ".git" for the derived values. getProjectId and
 * getHost return an empty string for a missing or unparsable URI. validateMinimum yields one
 * message, while validateFields gathers all problems.
 */
package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.fasterxml.jackson.annotation.JsonIgnore;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.remotesystem.PrRemoteSystemConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.WebhookSecretConfig;
import com.welvitro.ccollab.datamodel.remotesystem.service.groups.SyncGroupsConfig;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Server config for gitlab subclass.
 */
public class GitLabConfig extends PrRemoteSystemConfig implements SyncGroupsConfig, WebhookSecretConfig {

  private static final Log log = LogFactory.getLog(GitLabConfig.class);

  private String repoURI;
  private String apiToken;
  private String secretToken;
  private String branch;
  private String branchToIgnorePushes;
  private GitlabAutoMerge autoMerge;
  private GitlabAutoClose autoClose;

  @ValidateBean.Label("GitLab repo URI")
  @ValidateBean.Ordering(1)
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  @ValidateBean.Description("GitLab repo clone URI, e.g. https://gitlab.com/gitlab-org/gitlab-ee.git")
  @Override
  public void setRepoURI(String repo) {
    // repo must be non-null, since endsWith is called on it directly. Only one trailing slash is
    // removed.
    if( repo.endsWith("/") ) {
      repo = repo.substring(0, repo.length() - 1);
    }

    // Strip credentials embedded in the URI
    if( repo.contains("@") ) {
      repo = repo.replaceAll("//(.*)@", "//");
    }
    repoURI = repo;
  }

  @Override
  public String getRepoURI() {
    // Trimming happens on read rather than on write, so the stored value may keep surrounding
    // whitespace. Validation and the derived getters all see the trimmed form.
    return repoURI == null ? null : repoURI.trim();
  }

  @Override
  @ValidateBean.Optional
  @ValidateBean.Label("Private token")
  @ValidateBean.Ordering(2)
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  @ValidateBean.Description("Your private token to access GitLab resources")
  @ValidateBean.AuthToken(firstHiddenCharIndex = 2, lastHiddenCharIndex = 2)
  public void setApiToken( String apiToken ) {
    this.apiToken = apiToken;
  }

  @Override
  public String getApiToken() {
    // The token is trimmed on read, so the 20-character check in validateFields applies to the
    // trimmed value.
    return apiToken == null ? null : apiToken.trim();
  }

  @Override
  @ValidateBean.Optional
  @ValidateBean.Label("Webhooks Secret token")
  @ValidateBean.Ordering(3)
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  @ValidateBean.Description("Secret token to verify webhooks events. If provided, must be at least 8 characters")
  @ValidateBean.AuthToken(firstHiddenCharIndex = 2, lastHiddenCharIndex = 2)
  public void setSecretToken( String secretToken ) {
    this.secretToken = secretToken;
  }

  @Override
  public String getSecretToken() {
    // The token is trimmed on read, so the minimum-length check in validateFields counts only
    // non-blank edge characters.
    return secretToken == null ? null : secretToken.trim();
  }

  @Override
  @ValidateBean.Optional
  @ValidateBean.Label("Branches to track")
  @ValidateBean.MaxLength(1000)
  @ValidateBean.Ordering(4)
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  public void setBranch( String branch ) {
    this.branch = branch;
  }

  @Override
  public String getBranch() {
    return this.branch;
  }

  @Override
  @ValidateBean.Optional
  @ValidateBean.Label("Ignore pushes for branches")
  @ValidateBean.Ordering(5)
  @ValidateBean.MaxLength(1000)
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  public void setBranchToIgnorePushes( String branchToIgnorePushes ) {
    this.branchToIgnorePushes = branchToIgnorePushes;
  }

  @Override
  protected void setAutoMergeFromString(String autoMerge) {
    // Conversion is delegated to GitlabAutoMerge.forValue, so whatever it returns for an
    // unrecognised string is stored unchanged.
    setAutoMerge(GitlabAutoMerge.forValue(autoMerge));
  }

  @Override
  protected void setAutoCloseFromString(String autoClose) {
    setAutoClose(GitlabAutoClose.forValue(autoClose));
  }

  @Override
  public String getBranchToIgnorePushes() {
    return branchToIgnorePushes;
  }

  @ValidateBean.Optional
  @ValidateBean.Label("When review completed")
  @ValidateBean.Ordering(6)
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  @ValidateBean.Description("Action on merge request when review is completed.")
  public void setAutoMerge(final GitlabAutoMerge autoMerge) {
    this.autoMerge = autoMerge;
  }

  public GitlabAutoMerge getAutoMerge() {
    return autoMerge;
  }

  @ValidateBean.Optional
  @ValidateBean.Label("When review canceled/deleted/rejected")
  @ValidateBean.Ordering(7)
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  @ValidateBean.Description("Action on merge request when review is canceled / deleted / rejected.")
  public void setAutoClose(final GitlabAutoClose autoClose) {
    this.autoClose = autoClose;
  }

  public GitlabAutoClose getAutoClose() {
    return autoClose;
  }

  @Override
  @ValidateBean.Optional
  @ValidateBean.Label("Sync groups")
  @ValidateBean.ClientAffinity(includes = { ValidateBean.ClientAffinity.Client.SERVER})
  @ValidateBean.Description("Pull groups from GitLab. Tie Collaborator security to them by setting review access restrictions in System -> Access Restrictions")
  public void setSyncGroups(Boolean syncGroups) {
    this.syncGroups = syncGroups;
  }

  @Override
  public Boolean isSyncGroups() {
    return syncGroups;
  }

  /**
   * The field is declared after its accessors but still initialised at construction, so a new
   * config reports false until setSyncGroups is called.
   */
  private Boolean syncGroups = Boolean.FALSE;

  @JsonIgnore
  public Serializable getProjectId() {
    String repoURI = getRepoUri();
    if( StringUtils.isEmpty(repoURI) ) {
      return "";
    }

    try {
      return StringUtils.removeEnd(new URL(repoURI).getPath(), ".git").substring(1);
    } catch( MalformedURLException e ) {
      log.error(e, e);
      return "";
    }
  }


  @Override
  @JsonIgnore
  public String getRepoUri() {
        String repoURI = getRepoURI();
        // Unlike getRepoURI, which keeps ".git", this removes a trailing ".git" from the URI.
        return repoURI == null ? null : StringUtils.removeEnd(repoURI, ".git");
    }

  /**
   * Parse the schema and host portion from given URI
   *
   * @return The schema and host portion from given URI
   */
  @JsonIgnore
  public String getHost() {
    String repoURI = getRepoUri();
    if ( StringUtils.isEmpty(repoURI) ) {
      return "";
  }

    try {
      URL url = new URL(repoURI);
      String host = url.getProtocol() + "://" + url.getHost();

      if( url.getPort() != -1 ) {
        host += ":" + url.getPort();
      }

      return host;
    } catch( MalformedURLException e ) {
      log.error(e, e);
      return "";
    }
  }

  @Override
  @JsonIgnore
  public String validateMinimum() {
    // Both checks always run, and the token message overwrites the URI message, so when both are
    // blank only the token error comes back. An empty string means the minimum is met.
    String error = "";

    if( StringUtils.isEmpty(getRepoURI()) ) {
      error = "Repository URI must not be blank";
    }

    if( StringUtils.isEmpty(getApiToken()) ) {
      error = "Private token value must not be blank";
    }

    return error;
  }

  /**
   * collect errors
   * @return list of errors or empty if config is valid
   */
  @Override
  @JsonIgnore
  public List<String> validateFields() {
    List<String> errors = new ArrayList<>();

    String repoURI = getRepoURI();
    if( StringUtils.isEmpty(repoURI) ) {
      errors.add("Repository URI is empty");
    } else if (!isValidUrl(repoURI)) {
      errors.add("Repository URI has wrong format");
    }

    String apiToken = getApiToken();
    if( StringUtils.isEmpty(apiToken) ) {
      errors.add("Private token is empty");
    } else if( apiToken.length() != 20 ) {
      errors.add("Private token length must be 20 characters");
    }

    String secretToken = getSecretToken();
    // The secret token is optional, so it is checked only when non-empty. For example, "abc" fails
    // and "abcdefgh" passes.
    if( StringUtils.isNotEmpty(secretToken) && secretToken.length() < 8 ) {
      errors.add("Secret token length must be at least 8 characters");
    }

    return errors;
  }

  private boolean isValidUrl(String urlStr) {
    try {
      // This only tests whether java.net.URL can parse the string, which requires a protocol it
      // recognises. "gitlab.com/g/p" fails for lack of a scheme.
      new URL(urlStr);
      return true;
    }
    catch (MalformedURLException ex) {
    }
    return false;
  }

  @Override
  @JsonIgnore
  public String getRepoName() {
    try {
      return new URI(getRepoUri()).getPath().substring(1);
    }
    catch( URISyntaxException e ) {
      log.error("Invalid URI format: " + getRepoUri());
      return "";
    }
  }
}
