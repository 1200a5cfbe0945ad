package com.welvitro.scm.impl.newp4;

import com.welvitro.scm.impl.perforce.IPerforceUser;
import com.welvitro.util.DeepObject;

/**
 * One Perforce user as "p4 users" lists it; the email is null when not well formed.
 */
public class P4User extends DeepObject implements IPerforceUser
{
    private final String login;
    private final String fullName;
    private final String email;

    public P4User( String login, String fullName, String email )
    {
        this.login = login;
        this.fullName = fullName;
        this.email = email;
    }

    public String getLogin()
    {
        return login;
    }

    public String getFullName()
    {
        return fullName;
    }

    public String getEmail()
    {
        return email;
    }
}
