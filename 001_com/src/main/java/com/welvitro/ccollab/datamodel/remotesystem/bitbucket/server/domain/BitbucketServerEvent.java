/*
 * Names the Bitbucket Server webhook events that are handled and maps each event key string, such
 * as "pr:merged", back to its constant.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public enum BitbucketServerEvent {
    PUSH("repo:refs_changed"),
    PULL_REQUEST_OPENED("pr:opened"),
    PULL_REQUEST_MERGED("pr:merged"),
    PULL_REQUEST_DECLINED("pr:declined"),
    PULL_REQUEST_COMMENT_ADDED("pr:comment:added"),
    COMMIT_COMMENT_ADDED("repo:comment:added");

    private String value;
    /**
     * Filled once by the static block after all constants exist, keyed by event string.
     */
    private static Map<String, BitbucketServerEvent> values = new HashMap<>(BitbucketServerEvent.values().length);

    static {
        for (BitbucketServerEvent bitbucketEvent : BitbucketServerEvent.values()) {
            values.put(bitbucketEvent.value, bitbucketEvent);
        }
    }

    BitbucketServerEvent(String value) {
        this.value = value;
    }

    public static BitbucketServerEvent byValue(String value) {
        // Returns null for any key not listed, for example "pr:reopened".
        return values.get(value);
    }

    public static Set<String> getValues() {
        // Returns the key set view of the lookup map, so changes made through it would alter the
        // map.
        return values.keySet();
    }
}
