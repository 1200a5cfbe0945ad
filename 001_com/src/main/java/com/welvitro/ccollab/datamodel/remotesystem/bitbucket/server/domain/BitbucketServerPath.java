package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

/**
 * Path of a changed file: "name" is the last component, "toString" the whole path.
 */
public class BitbucketServerPath {
    private String name;
    private String toString;

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getToString() {
        return toString;
    }

    public void setToString(String toString) {
        this.toString = toString;
    }
}
