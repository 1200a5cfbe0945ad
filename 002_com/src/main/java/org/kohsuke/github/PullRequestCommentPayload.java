/*
 * Event payload carrying an action string, the comment and its pull request; after loading, wrapUp
 * links the base payload and the pull request to the root client.
 */
package org.kohsuke.github;

public class PullRequestCommentPayload extends GHEventPayload {

    public String action;

    public GHPullRequestComment comment;

    public GHPullRequest pull_request;

    @Override
    void wrapUp(GitHub root) {
        super.wrapUp(root);
        // A null pull_request throws NullPointerException here.
        pull_request.wrapUp(root);
    }

    /**
     * Plain field holder for the comment; wrapUp never reaches it, so its user gets no root.
     */
    public static class GHPullRequestComment {
        public String url;
        public int id;
        public String created_at;
        public String updated_at;
        public GHUser user;
        public String path;
        public int position;
        public int line;
        public int original_position;
        public String commit_id;
        public String original_commit_id;
        public String diff_hunk;
        public String body;
        public String pull_request_url;
        public String html_url;
    }
}
