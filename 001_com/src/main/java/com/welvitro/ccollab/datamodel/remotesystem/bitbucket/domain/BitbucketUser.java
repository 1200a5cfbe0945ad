package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.domain;

import com.welvitro.ccollab.datamodel.remotesystem.domain.RemoteSystemUser;

/**
 * User of webhook or API JSON. A "name" key (the user slug of Bitbucket Server) fills the user
 * name too.
 */
public class BitbucketUser implements RemoteSystemUser {
    private String username;

    @Override
    public String getUsername() {
        return username;
    }

    @Override
    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * Alias so a "name" key fills username.
     */
    public void setName(String name) {
        this.username = name;
    }
}
