/*
 * Bean for a Bitbucket Server build status, holding state, key, name, url and description strings.
 * isSuccessful tests the state.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server;

/**
 * Build status of a commit. This application's own status is named "Collaborator".
 */
public class BitbucketCommitStatus {
    private String state;
    private String key;
    private String name;
    private String url;
    private String description;

    public String getState() {
        return state;
    }

    public void setState(String state) {
        this.state = state;
    }

    public String getKey() {
        return key;
    }

    public void setKey(String key) {
        this.key = key;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public String getDescription() {
        return description;
    }

    public void setDescription(String description) {
        this.description = description;
    }

    public boolean isSuccessful() {
        // Exact, case-sensitive match: only the state SUCCESSFUL returns true. A null state,
        // "successful", or any other state such as FAILED returns false.
        return "SUCCESSFUL".equals(state);
    }
}
