package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

/**
 * The "content" of a new comment.
 */
public class BitbucketSaasCreateComment {
    private final String raw;

    public BitbucketSaasCreateComment(String raw) {
        this.raw = raw;
    }

    public String getRaw() {
        return raw;
    }
}
