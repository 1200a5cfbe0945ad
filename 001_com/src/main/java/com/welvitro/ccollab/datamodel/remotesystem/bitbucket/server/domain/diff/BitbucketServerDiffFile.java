package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain.diff;

import com.fasterxml.jackson.annotation.JsonProperty;

/**
 * Source or destination file of a diff; the JSON "toString" is the whole path.
 */
public class BitbucketServerDiffFile {
    @JsonProperty("toString")
    private String path;

    public String getPath() {
        return path;
    }

    public void setPath(String path) {
        this.path = path;
    }
}
