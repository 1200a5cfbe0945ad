/*
 * Checks the organization in the base URL, the user name and the token, then builds an AzureAPI
 * client and gathers the repositories of every project whose state is active into one list. The
 * kind of exception, and for API errors the HTTP response code, decides which user message
 * replaces a failure.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.service;

import com.google.common.base.Strings;
import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.azure.api.AzureAPI;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitRepository;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureGitState;
import com.welvitro.ccollab.datamodel.remotesystem.azure.domain.AzureProject;
import com.welvitro.ccollab.datamodel.remotesystem.azure.git.exception.AzureGitApiException;
import com.welvitro.ccollab.datamodel.remotesystem.azure.util.AzureGitUrlUtil;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.collections4.CollectionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AzureGitEasyAddHelper {

  public static final Log log = LogFactory.getLog(AzureGitEasyAddHelper.class);

  /**
   * Lists the repositories of all active projects reachable with the given credentials. Failures are logged and
   * rethrown as {@link RemoteSystemIntegrationException} with a user-readable message.
   */
  public List<AzureGitRepository> getRepositories(final String baseUrl, final String userName, final String token) throws IOException {
    // This runs before the try, so its messages reach the caller as they are instead of being
    // replaced by the generic "Cannot load repositories".
    validateNotNullCredentials(baseUrl, userName, token);
    try {
      final AzureAPI api = AzureAPI.build(baseUrl, userName, token);
      // Projects whose state is not in AzureGitState.getActive() are skipped, so their
      // repositories never appear in the result.
      List<AzureProject> activeProjects = api.listProjects().stream()
                                             .filter(project -> AzureGitState.getActive().contains(project.getState()))
                                             .collect(Collectors.toList());
      List<AzureGitRepository> repositories = new ArrayList<>();
      for (AzureProject project : activeProjects) {
        List<AzureGitRepository> repos = api.listProjectRepositories(project.getId());
        // A project whose repository list is null or empty adds nothing.
        if (CollectionUtils.isNotEmpty(repos)) {
          repositories.addAll(repos);
        }
      }
      return repositories;
    } catch (SSLHandshakeException e) {
      // SSLHandshakeException and AzureGitApiException are both IOExceptions, so they must be
      // caught before the last handler to keep their own messages.
      log.error(e, e);
      throw new RemoteSystemIntegrationException("Additional SSL configuration required");
    } catch (AzureGitApiException e) {
      log.error(e, e);
      // A 401 gives "Bad credentials", a 404 names the base URL, and any other code gives the
      // generic message.
      switch (e.getResponseCode()) {
        case HttpURLConnection.HTTP_UNAUTHORIZED:
          throw new RemoteSystemIntegrationException("Bad credentials");
        case HttpURLConnection.HTTP_NOT_FOUND:
          throw new RemoteSystemIntegrationException("Cannot find repository for specified name: " + baseUrl);
        default:
          throw new RemoteSystemIntegrationException("Cannot load repositories");
      }
    } catch (ConnectException | UnknownHostException | IllegalArgumentException e) {
      // An IllegalArgumentException raised while building or calling the client is reported the
      // same way as an unreachable host.
      log.error(e, e);
      throw new RemoteSystemIntegrationException("Cannot reach specified server: " + baseUrl);
    } catch (IOException e) {
      log.error(e, e);
      throw new RemoteSystemIntegrationException("Cannot load repositories");
    }
  }

  private void validateNotNullCredentials(String baseUrl, String userName, String token) throws RemoteSystemIntegrationException {
    // The organization is read from the base URL and checked first, so when several items are
    // missing only the first one is reported.
    String org = AzureGitUrlUtil.getOrganization(baseUrl);
    if (Strings.isNullOrEmpty(org)) {
      throw new RemoteSystemIntegrationException("For dev.azure.com organization name is mandatory");
    }

    if (Strings.isNullOrEmpty(userName)) {
      throw new RemoteSystemIntegrationException("Enter user name");
    }

    if (Strings.isNullOrEmpty(token)) {
      throw new RemoteSystemIntegrationException("Enter token");
    }
  }
}
