/*
 * Lists the user roles offered in a drop-down, each with a display label.
 */
package com.welvitro.ccollab.datamodel.remotesystem.bitbucket.saas.domain;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public enum BitbucketSaasUserRole implements IDropDownItem
{
    OWNER("Owner"),
    ADMIN("Admin"),
    MEMBER("Member"),
    CONTRIBUTOR("Contributor");

    private String name;

    BitbucketSaasUserRole(String name)
    {
        this.name = name;
    }

    public String getName()
    {
        return name;
    }

    @Override
    public String getValue()
    {
        // The value is the constant name, for example OWNER, while getDisplayName gives the label
        // Owner.
        return toString();
    }

    @Override
    public String getDisplayName()
    {
        return getName();
    }

    @Override
    public String getHelpText()
    {
        return null;
    }
}
