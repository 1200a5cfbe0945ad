package com.welvitro.ccollab.datamodel.remotesystem.github;


import java.io.IOException;
import java.net.HttpURLConnection;

/**
 * IOException subtype carrying the HTTP status and the parsed GitHub error body.
 */
public class GitHubApiException extends IOException {

    private final int responseCode;
    private final GitHubError gitHubError;

    public GitHubApiException(String message, int responseCode, GitHubError gitHubError) {
        super(message);
        this.responseCode = responseCode;
        this.gitHubError = gitHubError;
    }

    public int getResponseCode() {
        return responseCode;
    }

    public GitHubError getGitHubError() {
        return gitHubError;
    }

    public boolean isFileNotFound() {
        return responseCode == HttpURLConnection.HTTP_NOT_FOUND;
    }

    /**
     * GitHub answers 422 "Validation Failed" when the entry to add is already there.
     */
    public boolean isBranchAlreadyExist() {
        return responseCode == 422 && gitHubError != null && "Validation Failed".equals(gitHubError.getMessage());
    }

    public static class GitHubError {
        private String message;

        public String getMessage() {
            return message;
        }

        public void setMessage(String message) {
            this.message = message;
        }
    }
}
