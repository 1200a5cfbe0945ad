/*
 * Maps event type strings to constants through a lookup table filled once when the class loads.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum GitHubEvent {
    PUSH("push"),
    PULL_REQUEST("pull_request"),
    PULL_REQUEST_DIFF_COMMENT_CREATED("pull_request_review_comment"),
    PULL_REQUEST_COMMENT_CREATED("issue_comment"),
    COMMIT_COMMENT_CREATED("commit_comment"),
    PING("ping"),
    STATUS("status");

    private String value;
    /**
     * Sized to the number of constants and filled by the static block, which runs after every
     * constant has been constructed.
     */
    private static Map<String, GitHubEvent> values = new HashMap<String, GitHubEvent>(values().length);

    static {
        for (GitHubEvent event : values()) {
            values.put(event.value, event);
        }
    }

    GitHubEvent(String value) {
        this.value = value;
    }

    /**
     * Returns null for unknown strings; for example, issue_comment gives
     * PULL_REQUEST_COMMENT_CREATED.
     */
    public static GitHubEvent byValue(String value) {
        return values.get(value);
    }

    /**
     * The key set is a live view of the shared map, not a copy.
     */
    public static Set<String> getValues() {
        return values.keySet();
    }

    public String getValue() {
        return value;
    }
}
