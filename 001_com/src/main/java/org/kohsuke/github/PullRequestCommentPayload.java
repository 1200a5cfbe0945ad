/*
 * Models a pull-request-comment event payload whose wrapUp passes the GitHub root on to the pull
 * request.
 */
package org.kohsuke.github;

public class PullRequestCommentPayload extends GHEventPayload {

    public String action;

    public GHPullRequest pull_request;
    public GHPullRequestComment comment;

    public static class GHPullRequestComment {
        public GHUser user;
        public String body;
        public String path;
        public int position;
        public int line;
        public String commit_id;
    }

    @Override
    void wrapUp(GitHub root) {
        super.wrapUp(root);
        // Assumes pull_request is non-null; the comment holds plain public values and is not
        // wrapped.
        pull_request.wrapUp(root);
    }
}
