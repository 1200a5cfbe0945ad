/*
 * Holds one level of a git tree from the API: the tree's own hash and its entries, each with a
 * path, a type and a hash. getShaOfFile looks a name up among the entries of this level only. A
 * name containing a slash is found only if an entry carries that exact path.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import java.util.ArrayList;
import java.util.List;

/**
 * One level of a git tree: the entries of a directory.
 */
public class GitHubTree {
    private String sha;
    private List<Entry> tree = new ArrayList<>();

    public String getSha() {
        return sha;
    }

    public void setSha(String sha) {
        this.sha = sha;
    }

    public List<Entry> getTree() {
        return tree;
    }

    public void setTree(List<Entry> tree) {
        this.tree = tree;
    }

    /**
     * Null when no entry of this level has that name.
     */
    public String getShaOfFile(String fileName) {
        // Linear scan that returns the hash of the first matching entry. The name must not be
        // null, because equals is called on it.
        for (Entry entry : tree) {
            if (fileName.equals(entry.getPath())) {
                return entry.getSha();
            }
        }
        return null;
    }

    public static class Entry {
        private String path;
        /**
         * Kept as the raw string from the API; getShaOfFile ignores it, so a directory with the
         * requested name matches as well.
         */
        private String type;
        private String sha;

        public String getPath() {
            return path;
        }

        public void setPath(String path) {
            this.path = path;
        }

        public String getType() {
            return type;
        }

        public void setType(String type) {
            this.type = type;
        }

        public String getSha() {
            return sha;
        }

        public void setSha(String sha) {
            this.sha = sha;
        }
    }
}
