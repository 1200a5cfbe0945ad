package com.welvitro.ccollab.auth;

import com.welvitro.ccollab.datamodel.CollabConfig;

import javax.servlet.ServletContext;

/**
 * Holds the authenticator the server uses: its own user accounts when Collaborator authentication
 * is configured, otherwise the users of the servlet container.
 */
public final class UserAuthenticators {

    private static ServletContext context;

    private UserAuthenticators() {
    }

    public static void initializeAuthenticator(ServletContext servletContext) {
        context = servletContext;
    }

    public static UserAuthenticator getUserAuthenticator() {
        if (CollabConfig.instance.isCollaboratorAuthentication()) {
            return new CollaboratorUserAuthenticator();
        }
        TomcatUserAuthenticator authenticator = new TomcatUserAuthenticator();
        authenticator.setContext(context);
        return authenticator;
    }
}
