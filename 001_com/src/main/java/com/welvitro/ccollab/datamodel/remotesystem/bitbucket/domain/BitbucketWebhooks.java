/*
 * Bean for one page of Bitbucket webhooks.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.fasterxml.jackson.annotation.JsonProperty;

import java.util.ArrayList;
import java.util.List;

/**
 * Page of webhooks; the JSON "values" are the hooks.
 */
public class BitbucketWebhooks {
    /**
     * Starts as an empty list, so getWebhooks returns no hooks rather than null until a list is
     * set.
     */
    @JsonProperty("values")
    private List<BitbucketWebhook> webhooks = new ArrayList<>();

    public List<BitbucketWebhook> getWebhooks() {
        return webhooks;
    }

    public void setWebhooks(List<BitbucketWebhook> webhooks) {
        this.webhooks = webhooks;
    }
}
