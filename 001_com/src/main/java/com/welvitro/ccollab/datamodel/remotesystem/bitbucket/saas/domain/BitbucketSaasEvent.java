/*
 * Lists webhook event kinds and looks them up by their event-key strings through a static map.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * WebHook Event
 */
public enum BitbucketSaasEvent
{
        PUSH("repo:push"),
        PULL_REQUEST_CREATED("pullrequest:created"),
        PULL_REQUEST_UPDATED("pullrequest:updated"),
        PULL_REQUEST_MERGED("pullrequest:fulfilled"),
        PULL_REQUEST_DECLINED("pullrequest:rejected"),
        PULL_REQUEST_COMMENT_CREATED("pullrequest:comment_created"),
        COMMIT_COMMENT_CREATED("repo:commit_comment_created");

    private String value;
    /**
     * Sized to the number of constants and filled in the static block below, which runs after all
     * constants exist.
     */
    private static Map<String, BitbucketSaasEvent> values = new HashMap<String, BitbucketSaasEvent>(values().length);

    static
    {
        for (BitbucketSaasEvent bitbucketEvent : values())
        {
            values.put(bitbucketEvent.value, bitbucketEvent);
        }
    }

    BitbucketSaasEvent(String value)
    {
        this.value = value;
    }

    public static BitbucketSaasEvent byValue(String value)
    {
        // Returns null for any key that has no constant.
        return values.get(value);
    }

    public static Set<String> getValues()
    {
        // Returns the map's key view, not a copy.
        return values.keySet();
    }
}
