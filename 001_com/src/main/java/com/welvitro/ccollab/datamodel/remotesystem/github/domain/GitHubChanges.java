package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

/**
 * The "changes" object of an "edited" event: the earlier value of each changed field.
 */
public class GitHubChanges {
    private Change body;

    public Change getBody() {
        return body;
    }

    public void setBody(Change body) {
        this.body = body;
    }

    public static class Change {
        private String from;

        public String getFrom() {
            return from;
        }

        public void setFrom(String from) {
            this.from = from;
        }
    }
}
