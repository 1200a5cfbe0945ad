/*
 * Supplies the login screen with product names, prompt text, style name and icon path, plus
 * whether creating users and resetting passwords are allowed.
 */
package com.welvitro.ccollab.datamodel.client.unversioned;

import com.google.gwt.user.client.rpc.IsSerializable;

public interface ILoginData extends IsSerializable {
    String getProductPrimaryName();

    String getProductSecondaryName();

    String getUserLoginPrompt();

    boolean isAllowCreateNewUser();

    boolean isAllowResetPassword();

    String getProductStyleName();

    String getFavoritesIconPath();
}
