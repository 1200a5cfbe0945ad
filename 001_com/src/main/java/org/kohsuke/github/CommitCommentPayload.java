/*
 * Models a commit-comment event payload whose nested comment keeps the raw JSON strings and
 * converts them only when a getter is called. Calling wrapUp on the payload passes the GitHub root
 * down to the comment, which keeps it for its user lookup. So wrapUp must run before getUser.
 */
package org.kohsuke.github;

import java.io.IOException;
import java.net.URL;
import java.util.Date;

public class CommitCommentPayload extends GHEventPayload {
    public GHCommitComment comment;

    public static class GHCommitComment {

        /**
         * Set only by wrapUp; stays null until then, and getUser depends on it.
         */
        private GitHub root;

        /*package*/ String url;
        /*package*/ int id;
        /*package*/ User user;
        /*package*/ String body;
        /*package*/ String html_url;

        /*package*/ String created_at;
        /*package*/ String updated_at;

        static class User {
            String url;
            String login;
            String avatar_url;
            String gravatar_id;
            /**
             * Unique user id of GitHub.
             */
            int id;
        }

        /*package*/ String commit_id;
        /*package*/ String path;
        /*package*/ Integer line;

        public URL getHtmlUrl() {
            return GitHub.parseURL(html_url);
        }

        public int getLine() {
            // An absent (null) line becomes -1 instead of failing when unboxed; for example, JSON
            // without a line value gives -1.
            return line != null ? line.intValue() : -1;
        }

        public String getBody() {
            return body;
        }

        public String getSHA1() {
            return commit_id;
        }

        public String getPath() {
            return path;
        }

        public GHUser getUser() throws IOException {
            // Fetches the full user by login through root on each call, so it needs wrapUp first
            // and a non-null user.
            return root.getUser(user.login);
        }
        
        void wrapUp(GitHub root) {
            this.root = root;
        }

        public Date getCreatedAt() throws IOException {
            return GitHub.parseDate(created_at);
        }

        public URL getUrl() {
            return GitHub.parseURL(url);
        }

        public Date getUpdatedAt() throws IOException {
            return GitHub.parseDate(updated_at);
        }

        public int getId() {
            return id;
        }
    }

    @Override
    void wrapUp(GitHub root) {
        super.wrapUp(root);
        // Skips the comment when the payload has none, so a missing comment does not throw here.
        if (comment!=null)  comment.wrapUp(root);
    }
}
