/*
 * Pairs a path pattern with the user names that own files matching it.
 */
package com.welvitro.ccollab.datamodel.remotesystem.domain;

import java.util.Set;

public class CodeOwner {
    private final Set<String> userNames;
    private final String path;

    public String getPath() {
        return path;
    }

    public Set<String> getUserNames() {
        return userNames;
    }

    /**
     * Treats path as a regular expression over the whole file path. For example, "src/.*" matches
     * "src/a.java" but not "lib/src/a.java".
     */
    public Boolean matches(String filePath){
        return filePath.matches(path);
    }

    public CodeOwner(String path, Set<String> usernames) {
        this.path = path;
        this.userNames = usernames;
    }
}
