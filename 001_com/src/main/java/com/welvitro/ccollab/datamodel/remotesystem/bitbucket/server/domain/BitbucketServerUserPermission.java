/*
 * Lists repository permission levels as drop-down items. The value is the constant name, such as
 * REPO_WRITE, and the shown label is its short name, such as Write. No help text is given.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.server.domain;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public enum BitbucketServerUserPermission implements IDropDownItem {
    REPO_READ("Read"),
    REPO_WRITE("Write"),
    REPO_ADMIN("Admin");

    private String name;

    BitbucketServerUserPermission(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        return toString();
    }

    @Override
    public String getDisplayName() {
        return getName();
    }

    @Override
    public String getHelpText() {
        return null;
    }
}
