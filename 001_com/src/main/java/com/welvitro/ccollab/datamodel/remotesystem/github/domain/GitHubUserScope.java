/*
 * Lists user scopes as drop-down items, each carrying a human-readable label.
 */
package com.welvitro.ccollab.datamodel.remotesystem.github.domain;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public enum GitHubUserScope implements IDropDownItem {

    OWNER("Owner"),
    COLLABORATOR("Collaborator"),
    ORGANIZATION_MEMBER("Organization member");

    private String name;

    private GitHubUserScope(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    @Override
    public String getValue() {
        // Returns the constant name, e.g. "ORGANIZATION_MEMBER", while the display name is the
        // label "Organization member"; help text is always null.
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
