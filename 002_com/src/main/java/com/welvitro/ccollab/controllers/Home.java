/*
 * Temporary redirect to the dashboard URI supplied by WebUi, so links to this controller, such as
 * the one Logout prints, land on the dashboard.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.webframework.TemporaryRedirectController;

import java.net.URI;

/**
 * Redirect controller for Home
 */
@Deprecated
public final class Home extends TemporaryRedirectController {


    @Override
    protected URI getRedirect() {
        return WebUi.getDashboard();
    }


}
