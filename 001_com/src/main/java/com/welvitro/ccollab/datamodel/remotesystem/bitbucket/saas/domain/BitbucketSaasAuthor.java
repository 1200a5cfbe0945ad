package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain.BitbucketUser;

/**
 * Commit author: "raw" is the "Name <email>" text, "user" the linked account if there is one.
 */
public class BitbucketSaasAuthor {
    private String raw;
    private BitbucketUser user;

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }

    public BitbucketUser getUser() {
        return user;
    }

    public void setUser(BitbucketUser user) {
        this.user = user;
    }
}
