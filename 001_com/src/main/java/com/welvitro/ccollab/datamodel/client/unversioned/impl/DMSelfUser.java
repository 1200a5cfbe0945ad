/*
 * Extends the shared user model with an email, a GUID and a login, all fixed at construction. The
 * inherited fields are filled from the DMUser.InitData handed to the superclass constructor.
 */
package com.welvitro.ccollab.datamodel.client.unversioned.impl;

import com.welvitro.ccollab.datamodel.client.impl.DMUser;
import com.welvitro.ccollab.datamodel.client.unversioned.ISelfUser;
import com.welvitro.util.ToStringBuilder;

public class DMSelfUser extends DMUser implements ISelfUser
{
    private String email;
    private String guid;
    private String login;


    /**
     * Leaves the three added strings null, and being private it can be called only from within
     * this class.
     */
    private DMSelfUser()
    {
    }

    protected DMSelfUser(final DMUser.InitData superInitData, final String email, final String guid, final String login)
    {
        super(superInitData);
        this.email = email;
        this.guid = guid;
        this.login = login;
    }

    @Override
    public String getEmail()
    {
        return email;
    }

    @Override
    public String getGuid()
    {
        return guid;
    }

    @Override
    public String getLogin()
    {
        return login;
    }

    @Override
    public String toString()
    {
        ToStringBuilder builder = new ToStringBuilder(this);

        // Nests the superclass's own string form as a single entry, so the output shows the
        // inherited state before the three added strings.
        builder.append("super()", super.toString());
        builder.append("email", email);
        builder.append("guid", guid);
        builder.append("login", login);

        return builder.toString();
    }
}
