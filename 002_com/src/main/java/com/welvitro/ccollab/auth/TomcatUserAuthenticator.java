package com.welvitro.ccollab.auth;

import java.security.Principal;

import javax.servlet.ServletContext;

import org.apache.catalina.Container;
import org.apache.catalina.Host;
import org.apache.catalina.Realm;
import org.apache.catalina.loader.WebappClassLoaderBase;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Authenticates with Tomcat's Realm implementation (so authenticates based on tomcat users stored
 * in a database or properties file, and based on roles assigned in the container).
 */
public class TomcatUserAuthenticator implements UserAuthenticator {

    private static final Log LOG = LogFactory.getLog(TomcatUserAuthenticator.class);

    ServletContext context;

    public void setContext(ServletContext context) {
        this.context = context;
    }

    /**
     * Sees if you can successfully login to the system from the CodeCollaborator context in this tomcat system 
     *
     * @param username The username to authenicate
     * @param password The password to check
     * @return null if the login successfully, otherwise it returns a String describing the reason why
     *         the user could not be logged in.
     */
    public String authenticateUser(String username, String password) {
        //	delegate to the method version with role support and just consider the returned boolean
        AuthenticationResult result = authenticateUser(username, password, null);
        if (result.isSuccess())
            return null;
        return result.getErrorMessage();
    }

    /**
     * Success is set only after the realm returns a principal. inAdminRole becomes true on the
     * first matching role. With null or empty adminRoles no role check happens and the flag stays
     * unset.
     */
    public AuthenticationResult authenticateUser(String username, String password, String[] adminRoles) {
        String servletContextPath = context.getContextPath();
        if (LOG.isDebugEnabled())
            LOG.debug("authenticateUser: contextPath='" + servletContextPath + "'");

        AuthenticationResult result = new AuthenticationResult();
        try {
            // Finds the host of this web application (through the web application's class
            // loader), then the web application's context on that host.
            Host host = (Host) ((WebappClassLoaderBase) Thread.currentThread().getContextClassLoader()).getResources().getContext().getParent();

            // An empty context path is looked up as "/". If that fails, the lookup is retried with
            // "", because the root context may be registered under that name.
            Container context = host.findChild(StringUtils.defaultIfEmpty(servletContextPath, "/"));
            if( context == null && "".equals(servletContextPath))
                {
                //context name of "" is also called "ROOT"
                context = host.findChild("");
                }
            if (context == null) {
                result.setErrorMessage("Could not authenticate user '" + username + "' using password provided (could not load context).");
                return result;
            }

            Realm realm = context.getRealm();
            // A null principal means the realm rejected the user name and password pair.
            Principal principal = realm.authenticate(username, password);
            if (principal == null) {
                result.setErrorMessage("Could not authenticate user '" + username + "' using password provided.");
                return result;
            }
            result.setSuccess(true);

            // if roles were specified
            if (adminRoles != null && adminRoles.length > 0) {
                // base the role check on those roles
                for (String adminRole : adminRoles) {
                    if (realm.hasRole(null, principal, adminRole)) {
                        result.setInAdminRole(true);
                        // leave as soon as we confirm it
                        return result;
                    }
                }
            }
        }
        catch (Throwable e) {
            LOG.error("Could not authenticate user on context path '" + servletContextPath + "'", e);
            result.setErrorMessage("Server encountered an error authenticating user '" + username + "'");
        }
        return result;
    }

}
