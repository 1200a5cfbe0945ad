/*
 * Bean for one href. The no-arg constructor leaves it null for later setting; the other
 * constructor sets it directly.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

public class BitbucketLink {
    private String href;

    public BitbucketLink() {
    }

    public BitbucketLink(String href) {
        this.href = href;
    }

    public String getHref() {
        return href;
    }

    public void setHref(String href) {
        this.href = href;
    }
}
