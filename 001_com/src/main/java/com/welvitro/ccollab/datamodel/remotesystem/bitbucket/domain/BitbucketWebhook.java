package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.welvitro.ccollab.datamodel.remotesystem.RemoteSystemWebhook;

/**
 * Repository webhook. Bitbucket Server names its key "id", the hosted API "uuid".
 */
public class BitbucketWebhook implements RemoteSystemWebhook {
    private String uuid;
    private String url;
    private boolean active;

    public String getUuid() {
        return uuid;
    }

    public void setUuid(String uuid) {
        this.uuid = uuid;
    }

    /**
     * Alias so an "id" key fills uuid.
     */
    public void setId(String id) {
        this.uuid = id;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    @Override
    public boolean isActive() {
        return active;
    }

    public void setActive(boolean active) {
        this.active = active;
    }
}
