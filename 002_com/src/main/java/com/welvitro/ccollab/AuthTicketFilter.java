/*
 * A servlet filter that tries to identify the user behind each request, except for paths that
 * start with /services after the context path, then always passes the request on and closes the
 * thread's engine session afterwards. A fresh RequestAuthenticator per request tries, in order,
 * the user id stored in the HTTP session, ticket or Basic credentials in headers, the login and
 * ticket cookies, and a POSTed username and password form, stopping at the first that succeeds. On
 * success it stores the user id and method in the session, renewing the session unless the session
 * itself authenticated, sets the thread's current user, and may issue a new ticket with login and
 * ticket cookies. On failure it marks the response as not logged in and drops a stale session user
 * id. The steps share per-request fields (user, ticket, login named, session user id, cached
 * cookie map), so their order matters.
 */
package com.welvitro.ccollab;

import com.google.common.collect.ImmutableList;
import com.welvitro.ccollab.auth.UserAuthenticator;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LoginTicket;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.util.URIUtils;

import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.util.Collection;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Pattern;

import javax.servlet.Filter;
import javax.servlet.FilterChain;
import javax.servlet.FilterConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.common.XmlRpcHttpRequestConfigImpl;
import org.apache.xmlrpc.util.HttpUtil;

public class AuthTicketFilter implements Filter {

    /**
     * The ^ anchor with find() makes this a prefix test on the path after the context path:
     * "/services/Review" and "/servicesX" both match, "/app/services" does not.
     */
    private static final Pattern SOAP_URLS = Pattern.compile("^/services");

    /**
     * A match on any pattern skips authentication and the frame-options header, but the filter
     * chain still runs.
     */
    private static final Collection<Pattern> EXCLUSIONS = ImmutableList.of(SOAP_URLS);

    @Override
    public void init(FilterConfig filterConfig) throws ServletException {
        // no op
    }

    @Override
    public void doFilter(ServletRequest request, ServletResponse response,
            FilterChain filterChain) throws IOException, ServletException {
        // The casts assume an HTTP container; any other request type fails here with
        // ClassCastException.
        HttpServletRequest req = (HttpServletRequest) request;
        HttpServletResponse res = (HttpServletResponse) response;
        if (!excluded(req)) {
            // A new authenticator per request, because it holds per-request state and caches that
            // must not leak between requests.
            RequestAuthenticator authenticator = new RequestAuthenticator(req, res);
            authenticator.auth();
            res.addHeader("X-FRAME-OPTIONS", "SAMEORIGIN");
        }
        // The chain always continues, whether or not a user was found. Downstream code decides
        // what an anonymous request may do. The thread's engine goes back afterwards, so the next
        // request on this thread does not read settings cached before another request saved them.
        try {
            filterChain.doFilter(request, response);
        } finally {
            CollabReusable.closeSession(true);
        }
    }

    /**
     * The raw request URI is used, not decoded, and the context path is cut off by length.
     * Example: context "/collab" and URI "/collab/services/Admin" leave "/services/Admin", which
     * SOAP_URLS matches.
     */
    private boolean excluded(HttpServletRequest req) {
        String path = req.getRequestURI();

        path = path.substring(req.getContextPath().length());

        for (Pattern p : EXCLUSIONS) {
            if (p.matcher(path).find()) {
                return true;
            }
        }

        return false;
    }

    @Override
    public void destroy() {
        // no op
    }

    /**
     * Holds the authentication state of one request. auth() is the full path that writes the
     * session, current user and cookies; getUserFromRequest() only looks up a user from header,
     * cookie or form credentials. Instances are not meant to be shared between threads, since the
     * fields change as each step runs.
     */
    public static final class RequestAuthenticator {
        private static final String COOKIE_VALUE_ENCODING = "UTF-8";

        public static final String USER_AUTHORIZED_KEY = "xml-rpc-user-authorized";

        private static final Log LOG = LogFactory.getLog(AuthTicketFilter.class);

        public static final String USER_SESSION_KEY = "xmlrpc-userid";
        /**
         * Session attribute holding the Integer id of the authenticated user; written by
         * setSessionUserId, read by authBySession and getUserFromSession, removed by logout.
         */
        private static final String USER_ID_ATTRIBUTE = "userid";
        /**
         * Session attribute that receives the RequestAuthenticationMethod value that succeeded in
         * auth().
         */
        public static final String AUTH_METHOD_ATTRIBUTE = "authmethod";

        /**
         * Both cookie names double as POST parameter names when the request carries neither cookie
         * (see getRequestCookies).
         */
        public static final String LOGIN_COOKIE_NAME = "CodeCollaboratorLogin";
        public static final String TICKET_ID_COOKIE_NAME = "CodeCollaboratorTicketId";

        public static final String FORM_USERNAME = "j_username";
        public static final String FORM_PASSWORD = "j_password";

        private final HttpServletRequest request;
        private final HttpServletResponse response;
        private final AuthTicketManager ticketManager;
        private final Engine engine;
        /**
         * Set by whichever step ran last; a step that fails may leave it holding a user, so auth()
         * also checks authMethod before trusting it.
         */
        private User user = null;
        /**
         * Set by authBySession even when the id turns out to be invalid; auth() uses it on failure
         * to decide whether to clear the session id.
         */
        private Integer sessionUserId = null;
        /**
         * A non-null value after auth() (a header ticket or one issued by Basic auth) stops auth()
         * from issuing another ticket and setting cookies.
         */
        private LoginTicket ticket = null;
        /**
         * Built lazily on the first getRequestCookies call and reused for the rest of the request.
         */
        private Map<String, Cookie> requestCookies = null;

        /**
         * NONE means no step succeeded; auth() tries the others in the order SESSION, HEADER,
         * COOKIE, FORM.
         */
        public enum RequestAuthenticationMethod {
            NONE, COOKIE, FORM, HEADER, SESSION;
        }

        private RequestAuthenticationMethod authMethod = RequestAuthenticationMethod.NONE;
        /**
         * Login named by the request (header, form, or cookie on success); only used to log failed
         * logins with the client address.
         */
        private String userLogin = null;

        public RequestAuthenticator(HttpServletRequest request, HttpServletResponse response) {
            this.request = request;
            this.response = response;
            // The engine may be null; auth() checks for this and then does nothing.
            this.engine = CollabReusable.getEngine(request);
            this.ticketManager = new AuthTicketManager(this.engine);
        }

        /**
         * Expires the cookie at the context path and then at each parent path that
         * URIUtils.getParentUri yields, ending once the path reaches one character or becomes
         * empty. For a root context the path "" becomes "/", so one pass emits the "/" expiry, an
         * empty-path expiry and the raw header.
         */
        public void clearCookie(String name) {

            String path = request.getContextPath();
            if ("".equals(path)) {
                LOG.debug("Changing logout path.");
                path = "/";
            }

            // clear cookie at all parent levels of where it was set.
            while (path.length() > 0) {
                LOG.debug("logout: clearing cookie " + name + "; path=" + path);

                Cookie cookie = new Cookie(name, "");
                cookie.setPath(path);
                cookie.setMaxAge(0);
                response.addCookie(cookie);

                // A one-character path is the root: the cookie is also expired with an empty path
                // and through a raw Set-Cookie with a past Expires date, then the empty path ends
                // the loop.
                if (path.length() == 1) {
                    // Also expire the cookie on the empty path.
                    cookie = new Cookie(name, "");
                    cookie.setPath("");
                    cookie.setMaxAge(0);
                    response.addCookie(cookie);
                    path = "";

                    // Add a raw header to expire the cookie
                    response.addHeader("Set-Cookie",
                        name + "=\"\"; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Path=");

                }
                else {
                    // Moves up one level; an empty result also ends the loop without the
                    // root-level extras.
                    path = URIUtils.getParentUri(path);
                }
            }
        }

        /**
         * The value is URL-encoded in UTF-8 so getCookieValue can decode it back; a login "a b" is
         * stored as "a+b". ttl becomes the cookie max age in seconds, and the path is the context
         * path, or "/" for a root context.
         */
        protected void setCookie(String cookieName, String cookieValue, int ttl) {
            // Add the system root so cookies are not visible to other web apps.
            String contextPath = request.getContextPath();
            if ((contextPath == null) || (contextPath.length() == 0)) {
                contextPath = "/";
            }

            String encodedValue;
            try {
                encodedValue = URLEncoder.encode(cookieValue, COOKIE_VALUE_ENCODING);
            } catch (UnsupportedEncodingException e) {
                LOG.error("Cookie '" + cookieName + "' could not be encoded", e);
                encodedValue = cookieValue;
            }

            Cookie cookie = new Cookie(cookieName, encodedValue);
            cookie.setPath(contextPath);
            cookie.setMaxAge(ttl);
            response.addCookie(cookie);
        }

        /**
         * Collects the request cookies by name; on a POST without login cookies,
         * the login and ticket are taken from the request parameters instead.
         */
        protected Map<String, Cookie> getRequestCookies() {
            if (null == this.requestCookies) {
                this.requestCookies = new HashMap<>();
                Cookie[] cookies = this.request.getCookies();
                if (null != cookies) {
                    for (Cookie cookie : cookies) {
                        this.requestCookies.put(cookie.getName(), cookie);
                    }
                }

                // Parameters are used only when neither cookie came in and both parameters are
                // present; with one real cookie, both parameters are ignored. The synthesized
                // cookies hold raw parameter values, which getCookieValue still URL-decodes.
                if ("POST".equals(this.request.getMethod())
                        && !this.requestCookies.containsKey(LOGIN_COOKIE_NAME)
                        && !this.requestCookies.containsKey(TICKET_ID_COOKIE_NAME)) {
                    String login = this.request.getParameter(LOGIN_COOKIE_NAME);
                    String ticketId = this.request.getParameter(TICKET_ID_COOKIE_NAME);
                    if (login != null && ticketId != null) {
                        this.requestCookies.put(LOGIN_COOKIE_NAME, new Cookie(LOGIN_COOKIE_NAME,
                            login));
                        this.requestCookies.put(TICKET_ID_COOKIE_NAME, new Cookie(
                            TICKET_ID_COOKIE_NAME, ticketId));

                    }
                }
            }
            return this.requestCookies;
        }

        /**
         * Runs the steps until one returns true and records its method; any exception resets user
         * and method, so the request is treated as anonymous. Without an engine it returns early,
         * setting no header and no user.
         */
        public void auth() throws ServletException {
            if (null == this.engine) {
                LOG.warn("Authentication cannot occur because no engine object is available");
                return;
            }
            try {
                // Because headers are tried before cookies, a valid ticket header decides the user
                // even if the cookies name another login.
                if (authBySession()) {
                    this.authMethod = RequestAuthenticationMethod.SESSION;
                } else if (authByHeader()) {
                    this.authMethod = RequestAuthenticationMethod.HEADER;
                } else if (authByCookie()) {
                    this.authMethod = RequestAuthenticationMethod.COOKIE;
                } else if (authByForm()) {
                    this.authMethod = RequestAuthenticationMethod.FORM;
                }
            } catch (Exception e) {
                LOG.error("Failed to authenticate user due to unexpected exception.", e);
                this.user = null;
                this.authMethod = RequestAuthenticationMethod.NONE;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Authentication found user: " + this.user);
            }

            if (null != this.user && this.authMethod != RequestAuthenticationMethod.NONE) {
                // Success may create a session for a request that had none.
                HttpSession session = this.request.getSession(true);
                if (this.authMethod != RequestAuthenticationMethod.SESSION) {
                    // Methods other than SESSION move the session's attributes to a new session
                    // with a new id; the id is then written into that renewed session.
                    session = renewSession(session);
                }
                setSessionUserId(session, this.user.getId());
                session.setAttribute(AUTH_METHOD_ATTRIBUTE, this.authMethod);
                CollabReusable.setCurrentUser(this.user);

                Map<String, Cookie> cookies = getRequestCookies();
                // A new ticket is issued only when no ticket came from headers and the request had
                // no ticket cookie or parameter. Form login: ticket null, no cookie, so both
                // cookies are set. Cookie login: ticket cookie present, nothing is issued. Session
                // login without a ticket cookie also issues one.
                if (null == this.ticket && !cookies.containsKey(TICKET_ID_COOKIE_NAME)) {
                    // The login cookie's max age is Integer.MAX_VALUE seconds, so only the ticket
                    // cookie's age follows the configured ttl.
                    setCookie(LOGIN_COOKIE_NAME, this.user.getLogin(), Integer.MAX_VALUE);

                    this.ticket = this.ticketManager.issueTicketWithDefaultTtl(this.user.getLogin());
                    // For a configured ttl of 3600 the ticket cookie lasts one hour.
                    int ttl = this.engine.getSystemGlobals().getLoginTicketTtlSeconds();
                    // A ttl of 0 is defined to mean the ticket never expires
                    if (ttl == 0) {
                        ttl = Integer.MAX_VALUE;
                    }
                    setCookie(TICKET_ID_COOKIE_NAME, this.ticket.getUid(), ttl);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("Set authentication cookie with ticket: " + this.ticket);
                    }

                }
            } else {
                // Signals to clients that the request has no authenticated user; failed attempts
                // are logged only when some login was named.
                this.response.setHeader("X-Smart-Bear-Not-Logged-In", "true");
                if (!StringUtils.isBlank(this.userLogin)) {
                    LOG.warn("Login failed for user: '" + this.userLogin + "' with ip "
                            + this.request.getRemoteAddr());
                }
                // A session user id that did not lead to success is removed; getSession(false)
                // avoids creating a session just to clear it.
                if (null != this.sessionUserId) {
                    HttpSession session = this.request.getSession(false);
                    if (null != session) {
                        logout(session);
                    }
                }
            }

        }

        /**
         * Gives the same content a new session id: attributes are copied out, the old session is
         * invalidated, and getSession(true) then creates a new one that gets the old inactivity
         * timeout and all attributes back.
         */
        private HttpSession renewSession(HttpSession session) {
            Map<String, Object> attributes = new HashMap<>();
            Enumeration<?> names = session.getAttributeNames();
            while (names.hasMoreElements()) {
                String name = (String) names.nextElement();
                attributes.put(name, session.getAttribute(name));
            }
            int maxInactiveInterval = session.getMaxInactiveInterval();
            session.invalidate();

            HttpSession renewed = this.request.getSession(true);
            renewed.setMaxInactiveInterval(maxInactiveInterval);
            for (Map.Entry<String, Object> entry : attributes.entrySet()) {
                renewed.setAttribute(entry.getKey(), entry.getValue());
            }
            return renewed;
        }

        /**
         * Creates a session even for anonymous requests. The user must exist, be active and be
         * logged in; otherwise the id is removed from the session. A stored value that is not an
         * Integer throws ClassCastException, which auth() catches.
         */
        private boolean authBySession() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via session");
            }

            HttpSession session = this.request.getSession(true);
            this.sessionUserId = (Integer) session.getAttribute(USER_ID_ATTRIBUTE);

            if (this.sessionUserId == null) {
                return false;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("Found userID in session: " + sessionUserId);
            }

            this.user = this.engine.loadEngineObjectById(User.class, this.sessionUserId);

            if (this.user == null || !this.user.isActive() || !this.user.isLoggedIn()) {
                logout(session);
                LOG.debug("Session contained invalid user ID: " + sessionUserId);
                return false;
            }

            return true;
        }

        /**
         * Only the user id attribute is removed; the session, the stored auth method and any
         * cookies remain.
         */
        public static void logout(HttpSession session) {
            if (session == null) {
                // nothing to clear without a session
                return;
            }

            session.removeAttribute(USER_ID_ATTRIBUTE);
        }

        /**
         * Needs both cookies: a ticket without a login cookie clears the ticket cookie, while a
         * login cookie alone just fails. The ticket must be valid for that login, and the user
         * must be active and logged in, or the ticket cookie is cleared.
         */
        private boolean authByCookie() throws ServletException {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via Cookie");
            }
            Map<String, Cookie> cookies = getRequestCookies();
            Cookie loginCookie = cookies.get(LOGIN_COOKIE_NAME);
            Cookie ticketIdCookie = cookies.get(TICKET_ID_COOKIE_NAME);

            if (null == ticketIdCookie) {
                return false;
            }

            if (null == loginCookie) {
                LOG.debug("Clearing ticket cookie because no corresponding login cookie was found.");
                clearCookie(TICKET_ID_COOKIE_NAME);
                return false;
            }

            String ticketId = getCookieValue(ticketIdCookie);
            String login = getCookieValue(loginCookie);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Cookies contained login " + login + " and a ticket");
            }

            if (this.ticketManager.ticketIsValid(login, ticketId)) {
                this.user = CollabReusable.getEngineUser(login);
            }

            if (user == null || !user.isActive() || !user.isLoggedIn()) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Clearing invalid cookie with ticket " + ticketId);
                }
                if (null != ticketId) {
                    clearCookie(TICKET_ID_COOKIE_NAME);
                }
                return false;
            }

            // The login is recorded only after success, so a failed cookie attempt does not set
            // it.
            if (!StringUtils.isBlank(login)) {
                this.userLogin = login;
            }

            return true;
        }

        /**
         * Same lookup as authByCookie but without clearing cookies and without requiring the
         * logged-in flag; it still sets the user field as a side effect.
         */
        private User getAuthUserByCookie() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to get authenticated user from request via Cookie");
            }
            Map<String, Cookie> cookies = getRequestCookies();
            Cookie loginCookie = cookies.get(LOGIN_COOKIE_NAME);
            Cookie ticketIdCookie = cookies.get(TICKET_ID_COOKIE_NAME);

            if (null == ticketIdCookie || null == loginCookie) {
                return null;
            }
            String ticketId = getCookieValue(ticketIdCookie);
            String login = getCookieValue(loginCookie);

            if (LOG.isDebugEnabled()) {
                LOG.debug("Cookies contained login " + login + " and a ticket");
            }

            if (this.ticketManager.ticketIsValid(login, ticketId)) {
                this.user = CollabReusable.getEngineUser(login);
            }

            if (user == null || !user.isActive()) {
                return null;
            }

            if (LOG.isDebugEnabled()) {
                LOG.debug("User '" + login + "' authenticated by cookie credentials.");
            }
            return user;
        }

        /**
         * Decodes values written by setCookie: "a%40b" becomes "a@b" and "+" becomes a space.
         */
        private String getCookieValue(Cookie cookie) {
            String value = null;
            try {
                value = URLDecoder.decode(cookie.getValue(), COOKIE_VALUE_ENCODING);
            } catch (UnsupportedEncodingException e) {
                LOG.error("Cookie '" + cookie.getName() + "' could not be encoded", e);
                value = cookie.getValue();
            }
            return value;
        }

        /**
         * Only a POST with a non-empty username and a non-null password is tried, so an empty
         * password still reaches the authenticator. After successful authentication a missing
         * engine user is created, inactive users are rejected and the field reset, and the last
         * login is recorded and saved.
         */
        private boolean authByForm() throws ServletException {

            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via Form");
            }

            if (!"POST".equals(this.request.getMethod())) {
                return false;
            }

            String username = this.request.getParameter(FORM_USERNAME);
            String password = this.request.getParameter(FORM_PASSWORD);

            if (StringUtils.isEmpty(username) || password == null) {
                return false;
            }
            // Set before authentication so a failed form login is still logged by auth().
            userLogin = username;

            // Authenticate against the platform authentication mechanism
            // If this login has admin role set appropriately for this user
            String[] adminRoles = CollabConfig.instance.getAdminRolesArray();
            UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
            UserAuthenticator.AuthenticationResult result = userAuthenticator.authenticateUser(username, password,
                adminRoles);

            if (result.isSuccess()) {
                this.user = CollabReusable.getEngineUser(username);

                // The boolean result of initializeUser is not used; the second lookup below
                // decides whether a user exists.
                if (this.user == null) {
                    // Create the account in ccollab
                    initializeUser(username, result.isInAdminRole());
                    this.user = CollabReusable.getEngineUser(username);
                }

                if (user == null) {
                    return false;
                }

                if (!user.isActive()) {
                    this.user = null;
                    return false;
                }

                // update user info
                this.user.setLastLogin(this.getClass().getName());
                this.user.save(true);

                if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + username + "' authenticated by form credentials.");
                }

            } else {
                return false;
            }

            return true;
        }

        /**
         * Same checks as authByForm but creates no user and saves nothing; returns the active user
         * or null.
         */
        private User getAuthUserByForm() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to get authenticated user from request via Form");
            }

            if (!"POST".equals(this.request.getMethod())) {
                return null;
            }

            String username = this.request.getParameter(FORM_USERNAME);
            String password = this.request.getParameter(FORM_PASSWORD);

            if (StringUtils.isEmpty(username) || password == null) {
                return null;
            }

            // Authenticate against the platform authentication mechanism
            // If this login has admin role set appropriately for this user
            String[] adminRoles = CollabConfig.instance.getAdminRolesArray();
            UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
            UserAuthenticator.AuthenticationResult result = userAuthenticator.authenticateUser(username, password,
                adminRoles);

            if (result.isSuccess()) {
                this.user = CollabReusable.getEngineUser(username);
                if (user == null || !user.isActive()) {
                    return null;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + username + "' authenticated by form credentials.");
                }
                return user;
            }
            return null;
        }

        /**
         * A ticket from the ticket header is kept only if it exists, is owned by any Authorization
         * username given, and has not expired; otherwise Basic credentials are tried, which issue
         * a new ticket. After this, the ticket field is either a usable ticket or null.
         */
        private boolean authByHeader() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to authenticate request via Headers");
            }

            AuthHeaders authHeaders = new AuthHeaders(this.request);

            this.ticket = loadLoginTicket(authHeaders, ticketManager);

            if (!isValid(this.ticket)) {
                this.ticket = doBasicAuth(authHeaders, this.ticketManager);
            }

            // Records the Authorization username so a failed header login is logged.
            if (!StringUtils.isBlank(authHeaders.username)) {
                userLogin = authHeaders.username;
            }

            if (null != this.ticket) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found ticket: " + this.ticket);
                }

                // An invalidate header ends the ticket and returns false, so the request continues
                // unauthenticated; this also applies to a ticket just issued by Basic auth.
                if (authHeaders.isInvalidateRequest()) {
                    if (isValid(this.ticket)) {
                        if (LOG.isDebugEnabled()) {
                            LOG.debug("Invalidating ticket: " + this.ticket);
                        }
                        ticketManager.invalidateTicket(this.ticket);
                        this.ticket = null;
                        return false;
                    }
                }

                // The user is the one the ticket names. loadLoginTicket has already made sure a
                // supplied Authorization username owns the ticket, ignoring case.
                this.user = CollabReusable.getEngineUser(this.ticket.getUsername());
                // A ticket whose user is missing or inactive is invalidated at once so it cannot
                // be reused.
                if (this.user == null || !this.user.isActive()) {
                    ticketManager.invalidateTicket(this.ticket);
                    this.ticket = null;
                    this.user = null;
                    return false;
                }

                // return the ticket id in the response headers:
                // www-authenticate: CodeCollabTicket [ticket id]
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Saving ticket: " + this.ticket);
                }
                // The ticket id is returned under both header spellings, matching the two
                // spellings AuthHeaders reads.
                this.response.setHeader("WWW-authenticate CodeCollabTicket", this.ticket.getUid());
                this.response.setHeader("WWW-authenticate-CodeCollabTicket", this.ticket.getUid());

            } else {
                return false;
            }

            return true;
        }

        /**
         * Same ticket and Basic lookup as authByHeader, without invalidate handling and without
         * invalidating tickets of inactive users; Basic credentials still issue a ticket.
         */
        private User getAuthUserByHeader() throws ServletException {
            if (LOG.isDebugEnabled()) {
                LOG.debug("Attempting to get  authenticated user from request via Headers");
            }
            AuthHeaders authHeaders = new AuthHeaders(this.request);
            this.ticket = loadLoginTicket(authHeaders, ticketManager);

            if (!isValid(this.ticket)) {
                this.ticket = doBasicAuth(authHeaders, ticketManager);
            }

            if (null != this.ticket) {
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Found ticket: " + this.ticket);
                }

                this.user = CollabReusable.getEngineUser(this.ticket.getUsername());
                if (this.user == null || !this.user.isActive()) {
                    return null;
                }
                if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + authHeaders.username + "' authenticated by form credentials.");
                }
                return user;
            }
            return null;
        }

        /**
         * Trims spaces at both ends, so " bob " becomes "bob". Refuses when the configuration uses
         * Collaborator authentication; on any CollabException it logs, sends a 500 error and
         * returns false. The new user is saved, reloaded by id into the user field, and then
         * marked administrator if the authenticator reported the admin role.
         */
        private boolean initializeUser(String username, boolean inAdminRole) {

            com.welvitro.ccollab.datamodel.User newUser;

            username = StringUtils.strip(username, " ");

            try {
                // The login given must be valid for our system
                if (LOG.isDebugEnabled()) {
                    LOG.debug("setPageContext: creating new user for: " + username);
                }

                if (CollabConfig.instance.isCollaboratorAuthentication()) {
                    throw new CollabException("User account must be created by an administrator.");
                }
                if (LOG.isInfoEnabled()) {
                    LOG.info("Creating user for authenticated login: " + username);
                }

                newUser = engine.userCreate(username);

                if (newUser == null) {
                    throw new CollabException("Failed to create user in database with login: '"
                            + username + "' ");
                }

                // Persist the new user before reloading it.
                engine.saveAll();
                this.user = this.engine.loadEngineObjectById(User.class, newUser.getId());
                if (inAdminRole) {
                    this.user.setIsAdministrator(true);
                }
                return true;
            } catch (CollabException ce) {
                LOG.error("Could not create user for authenticated user: " + username, ce);
                try {
                    this.response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                } catch (IOException e) {
                    // nothing we can do here
                }
                return false;
            }
        }

        /**
         * A blank ticket header yields null. Ownership is checked only when an Authorization
         * username is present, ignoring case: "Bob" may use a ticket owned by "bob". The ticket is
         * returned even if expired; callers check expiry.
         */
        private LoginTicket loadLoginTicket(AuthHeaders authHeaders, AuthTicketManager ticketManager) {

            LoginTicket ticket = null;

            if (StringUtils.isNotBlank(authHeaders.ticketId)) {
                ticket = ticketManager.loadTicketById(authHeaders.ticketId);
                if (null != ticket && null != authHeaders.username
                        && !authHeaders.username.equalsIgnoreCase(ticket.getUsername())) {
                    if (LOG.isWarnEnabled()) {
                        LOG.warn("Ticket does not belong to user " + authHeaders.username);
                    }
                    ticket = null;
                }
            }

            return ticket;
        }

        /**
         * Needs both username and password from the Authorization header. On success a missing
         * engine user is created, a ticket with the default ttl is issued, the user field is set,
         * and the last login is updated only if the user is not already logged in. Returns null
         * when credentials are absent, authentication fails, or user creation fails.
         */
        private LoginTicket doBasicAuth(AuthHeaders authHeaders, AuthTicketManager ticketManager) {
            LOG.debug("Attempting to authenticate request via Basic Auth");

            if (authHeaders.useBasicAuth()) {
                String username = authHeaders.username;
                String password = authHeaders.password;
                if (LOG.isDebugEnabled()) {
                    LOG.debug("Attempting to authenticate user: " + username);
                }
                // Authenticate against the platform authentication mechanism

                // If this login has admin role set appropriately for this user
                String[] adminRoles = CollabConfig.instance.getAdminRolesArray();
                UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
                UserAuthenticator.AuthenticationResult result = userAuthenticator.authenticateUser(username,
                    password, adminRoles);

                if (result.isSuccess()) {
                    if (null == CollabReusable.getEngineUser(username)) {
                        if (!initializeUser(username, result.isInAdminRole())) {
                            return null;
                        }
                    }

                    LoginTicket ticket = ticketManager.issueTicketWithDefaultTtl(username);
                    if (LOG.isDebugEnabled()) {
                        LOG.debug("User '" + username + "' authenticated by basic credentials.");
                    }

                    this.user = CollabReusable.getEngineUser(username);
                    if (!this.user.isLoggedIn()) {

                        this.user.setLastLogin(this.getClass().getName());
                        this.user.save();
                    }

                    return ticket;

                } else if (LOG.isDebugEnabled()) {
                    LOG.debug("User '" + username + "' failed to authenticate.");
                    LOG.debug("Authenticator error message: " + result.getErrorMessage());
                }

            }

            return null;
        }

        public static void setSessionUserId(HttpSession session, Integer userId) {
            session.setAttribute(USER_ID_ATTRIBUTE, userId);
        }

        /**
         * Looks up the user by the stored id without checking active or logged-in state; null when
         * there is no session or no id.
         */
        public static User getUserFromSession(HttpSession session) {
            if (session == null) {
                return null;
            }

            User user = null;
            Integer userId = (Integer) session.getAttribute(USER_ID_ATTRIBUTE);
            if (userId != null) {
                user = CollabReusable.getEngineUser(userId);
            }
            return user;
        }

        /**
         * Tries header, then cookie, then form credentials, without touching the session or
         * cookies. The ticket and user fields still change, and Basic credentials may issue a
         * ticket.
         */
        public User getUserFromRequest() {
            User user = null;
            try {
                user = getAuthUserByHeader();
                if (user == null) {
                    user = getAuthUserByCookie();
                }
                if (user == null) {
                    user = getAuthUserByForm();
                }
            } catch (ServletException e) {
                LOG.error("Failed to authenticate user due to unexpected exception.", e);
            }
            return user;
        }

        public static boolean isLoggedIn() {
            // True when CollabReusable reports a current user, which auth() sets on success.
            return null != CollabReusable.getCurrentUser();
        }

        public static boolean isLoggedIn(HttpServletRequest request) {
            if (null == request) {
                // A null request always gives false; otherwise the answer is the same as
                // isLoggedIn().
                return false;
            }

            return null != CollabReusable.getCurrentUser();
        }

        /**
         * A null or expired ticket counts as invalid.
         */
        private boolean isValid(LoginTicket ticket) {
            return null != ticket && !ticket.isExpired();
        }

        /**
         * Parsed once per construction; each header step builds its own instance from the same
         * request.
         */
        private static final class AuthHeaders {
            private final String invalidate;
            private final String ticketId;
            private final String username;
            private final String password;

            private AuthHeaders(HttpServletRequest request) {
                XmlRpcHttpRequestConfigImpl xmlRequestConfig = new XmlRpcHttpRequestConfigImpl();

                // check for the hyphen name pattern and the space pattern
                this.invalidate = StringUtils.defaultIfEmpty(
                    request.getHeader("WWW-invalidate-CodeCollabTicket"),
                    request.getHeader("WWW-invalidate CodeCollabTicket"));

                // check for the hyphen name pattern and the space pattern
                this.ticketId = StringUtils.defaultIfEmpty(
                    request.getHeader("WWW-authenticate-CodeCollabTicket"),
                    request.getHeader("WWW-authenticate CodeCollabTicket"));

                // Parses a Basic Authorization header into the config; username and password are
                // read back from it.
                HttpUtil.parseAuthorization(xmlRequestConfig, request.getHeader("Authorization"));

                this.username = xmlRequestConfig.getBasicUserName();
                this.password = xmlRequestConfig.getBasicPassword();
            }

            private boolean useBasicAuth() {
                // Basic auth is attempted only when both parts are present.
                return null != username && null != password;
            }

            private boolean isInvalidateRequest() {
                // Any non-null value from either header spelling counts, whatever its content.
                return null != invalidate;
            }
        }
    }

}
