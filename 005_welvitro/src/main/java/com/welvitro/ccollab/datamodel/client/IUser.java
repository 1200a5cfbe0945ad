/*
 * User with a numeric id and a display name.
 */
package com.welvitro.ccollab.datamodel.client;

public interface IUser {
    int getId();

    String getDisplayName();
}
