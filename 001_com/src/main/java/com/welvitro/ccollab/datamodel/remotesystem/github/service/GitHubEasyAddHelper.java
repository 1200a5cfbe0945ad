/*
 * Builds a GitHubAPI client for a single request and lists repositories, either for a named
 * organization or, when none is named, for the token's user within the given scope. Each failure
 * is logged and rethrown as RemoteSystemIntegrationException with a user-facing message, chosen by
 * exception type and, for API errors, by HTTP status code.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.service;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemIntegrationException;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemRepository;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubAPI;
import com.welvitro.ccollab.datamodel.remotesystem.github.GitHubApiException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.HttpURLConnection;
import java.net.UnknownHostException;
import java.util.List;

import javax.net.ssl.SSLHandshakeException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Loads the GitHub repositories available to a user or an organization
 */
public class GitHubEasyAddHelper {

    public static final Log log = LogFactory.getLog(GitHubEasyAddHelper.class);
    /**
     * Host used when the caller gives no system URL.
     */
    public static final String GITHUB_COM = "https://github.com";

    public List<? extends RemoteSystemRepository> getRepositories(String organization, String authToken, String system, Iterable<String> userScope) throws IOException {

        String apiHostUrl = StringUtils.isEmpty(system) ? GITHUB_COM : system;
        GitHubAPI api = GitHubAPI.build(apiHostUrl, authToken);
        try {
            return StringUtils.isEmpty(organization) ? api.getUserRepositories(userScope) : api.getOrganizationRepositories(organization);
        } catch (SSLHandshakeException e) {
            log.error(e, e);
            throw new RemoteSystemIntegrationException("Additional SSL configuration required");
        } catch (GitHubApiException e) {
            log.error(e, e);
            switch (e.getResponseCode()) {
                case HttpURLConnection.HTTP_NOT_FOUND:
                    // Organization may be empty here when user repositories were requested, which
                    // gives a message with no name at the end.
                    throw new RemoteSystemIntegrationException("Cannot find repository for specified name: " + organization);
                case HttpURLConnection.HTTP_UNAUTHORIZED:
                    throw new RemoteSystemIntegrationException("Bad credentials");
                default:
                    throw new RemoteSystemIntegrationException("Cannot load repositories");
            }
        } catch (ConnectException | UnknownHostException | IllegalArgumentException e) {
            log.error(e, e);
            // The message quotes the raw system argument, which is empty or null when the default
            // host was used.
            throw new RemoteSystemIntegrationException("Cannot reach specified server: " + system);
        } catch (IOException e) {
            log.error(e, e);
            throw new RemoteSystemIntegrationException("Cannot load repositories");
        }
    }

}
