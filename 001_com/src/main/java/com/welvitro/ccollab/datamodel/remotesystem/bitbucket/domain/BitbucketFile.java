/*
 * Binds a file entry from Bitbucket JSON: its path plus the link objects that point at it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

public class BitbucketFile {

    private String path;
    private BitbucketLinks links;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }

    public BitbucketLinks getLinks() {
        return links;
    }

    public void setLinks(BitbucketLinks links) {
        this.links = links;
    }
}
