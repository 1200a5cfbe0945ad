/*
 * Immutable client-side user record whose id, display name and default version preference are
 * fixed at construction and returned unchanged by the IUser getters.
 */
package com.welvitro.ccollab.datamodel.client;

import com.welvitro.ccollab.datamodel.api.IUser;

public class ClientUser extends ClientModelObject implements IUser
{
    private final String displayName;
    private final int defaultVersionPreference;

    public ClientUser(int id, String displayName, int defaultVersionPreference)
    {
        super(id);
        this.displayName = displayName;
        this.defaultVersionPreference = defaultVersionPreference;
    }

    public String getDisplayName()
    {
        return displayName;
    }

    public int getDefaultVersionPreference()
    {
        return defaultVersionPreference;
    }
}
