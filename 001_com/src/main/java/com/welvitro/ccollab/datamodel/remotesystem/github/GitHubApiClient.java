package com.welvitro.ccollab.datamodel.remotesystem.github;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemApiClient;

import java.io.IOException;
import java.util.List;

/**
 * Client for the GitHub REST API: the token goes into an "Authorization: token" header of every
 * request, and errors come back as GitHubApiException.
 */
public class GitHubApiClient extends RemoteSystemApiClient<GitHubApiClient> {

    private String apiToken;

    public GitHubApiClient authenticate(final String token) {
        this.apiToken = token;
        return this;
    }

    /**
     * The base class replaces the request object, so the token header is set again on each one.
     */
    @Override
    public GitHubApiClient method(Method method) {
        super.method(method);
        header("Authorization", apiToken == null ? null : "token " + apiToken);
        return this;
    }

    /**
     * Unlike withBodyParam, a null value is sent as JSON null.
     */
    public GitHubApiClient withNullable(String key, Object value) {
        bodyParams.put(key, value);
        return this;
    }

    @Override
    public <T> List<T> toList(String url, Class<T> type) throws IOException {
        return parseList(makeCall(url), type);
    }

    @Override
    protected void processErrors(int status, String responseMessage) throws IOException {
        GitHubApiException.GitHubError error;
        try {
            error = MAPPER.readValue(responseMessage, GitHubApiException.GitHubError.class);
        } catch (IOException e) {
            error = new GitHubApiException.GitHubError();
            error.setMessage(responseMessage);
        }
        throw new GitHubApiException(method.getURI() + " " + status + ": " + error.getMessage(), status, error);
    }
}
