package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

/**
 * Comment body; "raw" is the text as written.
 */
public class BitbucketCommentContent {
    private String raw;

    public String getRaw() {
        return raw;
    }

    public void setRaw(String raw) {
        this.raw = raw;
    }
}
