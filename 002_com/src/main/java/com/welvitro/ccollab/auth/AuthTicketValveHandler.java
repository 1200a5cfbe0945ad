/*
 * Lets a Tomcat valve log a user in from a ticket carried in a request header. The handler
 * registers itself as the valve's checker when the web context starts and clears that checker when
 * it stops. For each request, authenticate sets a principal on the session only if all of these
 * hold: the ticket matches the expected pattern, the URI does not end in the secure XML-RPC path,
 * the session has no principal yet, and the stored ticket exists and has not expired.
 */
package com.welvitro.ccollab.auth;

import com.welvitro.ccollab.AuthTicketManager;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;

import java.security.Principal;

import javax.servlet.ServletContextEvent;
import javax.servlet.ServletContextListener;
import javax.servlet.http.HttpServletRequest;

import org.apache.catalina.Session;
import org.apache.catalina.connector.Request;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class AuthTicketValveHandler implements AuthTicketCheck, ServletContextListener {
    private final static Log LOG = LogFactory.getLog(AuthTicketValveHandler.class);

    public AuthTicketValveHandler() {

    }

    public void contextInitialized(ServletContextEvent sce) {
        AuthTicketValve.setChecker(this);
    }

    public void contextDestroyed(ServletContextEvent sce) {
        AuthTicketValve.setChecker(null);
    }


    public boolean authenticate(Request request) {
        String ticketId = getTicket(request);
        // A missing or malformed ticket returns false before any session is created.
        if (null == ticketId || !AuthTicketManager.isValidTicketPattern(ticketId))
            return false;

        if (request.getRequestURI().endsWith("xmlrpc/secure")) {
            // exclude from authentication
            return false;
        }

        // Passing true creates a session when none exists, so the principal set below has a
        // session to live on.
        final Session session = request.getSessionInternal(true);

        // A session that is already logged in keeps its principal, and no ticket lookup is done.
        if (session.isValid() && session.getPrincipal() != null)
            // we have valid session on this host
            return false;   // exclude from authentication

        final Engine engine = CollabReusable.getEngine(request);

        boolean success = false;
        try {
            LoginTicket ticket = engine.loginTicketFindById(ticketId);
            if (ticket != null && !ticket.isExpired()) {
                session.setPrincipal(new UserPrincipal(ticket.getUsername()));
                success = true;
            }
        }
        finally {
            // Runs whether the lookup succeeds or throws, so the data session opened by getEngine
            // is always released.
            CollabReusable.closeSession(false);
        }

        return success;
    }

    private static String getTicket(HttpServletRequest request) {
        String ticket = request.getHeader("WWW-authenticate-CodeCollabTicket");
        if (null == ticket) {
            // also accept the header name written with a space
            ticket = request.getHeader("WWW-authenticate CodeCollabTicket");
        }
		// The ticket value is logged only at debug level.
		if (LOG.isDebugEnabled())
	        LOG.debug("ticket '"+ticket+"' request url "+request.getPathInfo());

        return ticket;
    }


    private static class UserPrincipal implements Principal {
        private final String name;

        UserPrincipal(String name) {
            this.name = name;
        }

        public String getName() {
            return name;
        }
    }
}
