/*
 * Azure identity mapped from JSON. It exposes its user name through the RemoteSystemUser
 * interface, alongside its id and display name.
 */
package com.welvitro.ccollab.datamodel.remotesystem.azure.domain;

import com.fasterxml.jackson.annotation.JsonProperty;
import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUser;

/**
 * Identity of the API; the JSON "uniqueName" is the user name.
 */
public class AzureGitUser implements RemoteSystemUser {
    private String id;
    private String displayName;

    /**
     * Jackson binds this field to the JSON key uniqueName, so getUsername and setUsername carry
     * that key's value.
     */
    @JsonProperty("uniqueName")
    private String username;

    public String getId() {
        return id;
    }

    public void setId(String id) {
        this.id = id;
    }

    public String getDisplayName() {
        return displayName;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }
}
