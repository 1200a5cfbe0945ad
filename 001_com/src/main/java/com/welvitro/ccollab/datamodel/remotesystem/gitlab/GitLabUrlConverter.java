package com.welvitro.ccollab.datamodel.remotesystem.gitlab;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUrlConverter;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * URL converter for GitLab repositories.
 */
public class GitLabUrlConverter extends RemoteSystemUrlConverter {
  public GitLabUrlConverter() {
    super();
  }

  public GitLabUrlConverter(String url) {
    super(url);
  }

  @Override
  public String getRepoFullName() {
    // Drops the leading "/" so "/group/repo" yields "group/repo". An empty path makes substring(1)
    // throw StringIndexOutOfBoundsException.
    return url.getPath().substring(1);
  }

  /**
   * Returns the repository namespace.
   * 
   * @return returns the repository namespace
   * @throws RemoteSystemIntegrationException in case of wrong URI format
   */
  public String commitUrlToRepoNamespace() throws RemoteSystemIntegrationException {
    String path = url.getPath().substring(1); // skip leading "/"
    // The greedy group with find() gives "group/repo" for "group/repo/commit/abc". "/commits/"
    // also matches, since it starts with "/commit".
    String regex = "(.*)/commit";

    Pattern pattern = Pattern.compile(regex);
    Matcher matcher = pattern.matcher(path);
    if (matcher.find()) {
      return matcher.group(1);
    } else {
      throw new RemoteSystemIntegrationException("Wrong URI format: " + url);
    }
  }
}
