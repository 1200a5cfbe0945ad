/*
 * Holds the html and self link objects that Bitbucket attaches to a resource. The pull request and
 * repository URL getters prefer html and fall back to self. Jackson builds instances through the
 * empty constructor and setters.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

public class BitbucketLinks {

    private BitbucketLink html;

    private BitbucketLink self;

    public BitbucketLinks() {
    }

    public BitbucketLinks(BitbucketLink html, BitbucketLink self) {
        this.html = html;
        this.self = self;
    }

    public BitbucketLink getHtml() {
        return html;
    }

    public void setHtml(BitbucketLink html) {
        this.html = html;
    }

    public BitbucketLink getSelf() {
        return self;
    }

    public void setSelf(BitbucketLink self) {
        this.self = self;
    }
}
