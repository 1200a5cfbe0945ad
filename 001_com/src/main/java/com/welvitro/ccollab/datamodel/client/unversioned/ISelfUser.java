package com.welvitro.ccollab.datamodel.client.unversioned;

import com.welvitro.ccollab.datamodel.client.IUser;

/**
 * Extends IUser with email, guid and login getters.
 */
public interface ISelfUser extends IUser {
    /** @return The email for the user */
    String getEmail();

    /** @return The guid for the user */
    String getGuid();

    /** @return The login for the user */
    String getLogin();
}
