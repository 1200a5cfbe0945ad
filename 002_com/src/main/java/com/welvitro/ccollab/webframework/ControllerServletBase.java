/*
 * Handles each HTTP request for the web application: it prepares the request and response, picks a
 * controller by page name and lets that controller render the page. service sets UTF-8, wraps
 * multipart uploads, initialises the per-request state through CollabReusable and fetches the
 * Engine only when that succeeds, then hands off to dispatchRequest.
 * getControllerNameAndHandleDatabaseUpgrades runs the startup, configuration and database checks
 * first; a null result means it has already written an error page and nothing else is done.
 * loadController turns the page name into a class in getControllerPackage. In a finally block the
 * session is closed, passing whether an error occurred, and the response is closed before the
 * elapsed time is recorded. Subclasses supply whether the servlet is secure, the default content
 * type and the default page.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.CollaboratorInitializationListener;
import com.welvitro.ccollab.PeriodicTasks;
import com.welvitro.ccollab.SingleServerCheck;
import com.welvitro.ccollab.cache.ServletStateManager;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.rpc.ServletUtils;
import com.welvitro.upload.MultipartRequestWrapper;

import java.io.IOException;
import java.util.Arrays;
import java.util.Enumeration;
import java.util.Map;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.fileupload.FileUpload;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

public abstract class ControllerServletBase extends HttpServlet
{
    private static final long serialVersionUID = -2989614287620797117L;

    //---------------------------------------------------------------------------

    // Processing

    protected abstract boolean isSecure();

    /**
     * Content type set on every response before dispatch; dispatchRequest replaces it with the
     * chosen controller's MIME type once a controller is ready.
     */
    protected abstract String getDefaultContentType();

    /**
     * @param request the object that contains the request the client has made
     *                of the servlet
     * @param response the object that contains the response the servlet sends
     *                 to the client
     */
    protected final void service(HttpServletRequest request, HttpServletResponse response) throws ServletException, IOException
    {
        // Timing covers initialisation, dispatch and cleanup, so the recorded hit includes closing
        // the session and the response.
        long start = System.currentTimeMillis();

        boolean hadError = false;

        // Must run before anything reads parameters or the body, because the container applies a
        // request encoding only if it is set before the first read.
        request.setCharacterEncoding("UTF-8");
        if (FileUpload.isMultipartContent(request))
        {
            // The wrapper replaces the request for every later step, including dispatch and the
            // parameter dump in the error handler.
            request = new MultipartRequestWrapper(request);
        }

        // getSession() creates a session when the client has none, so session is never null here.
        final HttpSession session = request.getSession();

        // Defaults for responses written before any controller runs, such as the error pages; the
        // no-cache headers apply to every page.
        response.setContentType(getDefaultContentType());
        response.setCharacterEncoding("UTF-8");
        ServletUtils.setNoCache(response);

        try
        {
            try
            {
                // When initialisation fails, engine stays null and
                // getControllerNameAndHandleDatabaseUpgrades answers with an initialisation error
                // page instead of dispatching.
                final boolean initializedSuccessfully = CollabReusable.init(request);

                Engine engine = null;
                if (initializedSuccessfully)
                {
                    engine = CollabReusable.getEngine(request);
                }

                dispatchRequest(request, response, session, engine);
            }
            catch (Throwable e)
            {
                // Exceptions without a stack trace would be impossible to locate from the log
                // alone, so the request method, path, local address, user and every parameter are
                // logged as well.
                final StackTraceElement[] trace = e.getStackTrace();
                if (trace == null || trace.length == 0)
                {
                    final StringBuilder requestDescription = new StringBuilder();

                    requestDescription.append(request.getMethod()).append(' ').append(request.getPathInfo());
                    requestDescription.append("\n\t").append(request.getLocalAddr()).append('(').append(request.getLocalName()).append(')').append(':').append(request.getLocalPort());
                    requestDescription.append("\n\t").append(request.getRemoteUser());
                    final Map<String, String[]> params = request.getParameterMap();
                    for (Map.Entry<String, String[]> entry : params.entrySet())
                    {
                        requestDescription.append("\n\t").append(entry.getKey()).append('=').append(Arrays.asList(entry.getValue()));
                    }
                    log.warn("Exception inexplicably has no stacktrace for request:\n" + requestDescription, e);
                }
                // Every Throwable from dispatch ends here, and hadError makes the finally block
                // close the session with false. A 500 is sent only if nothing has been committed
                // yet, because sendError on a committed response throws IllegalStateException.
                log.error("Exception in top-level controller", e);
                hadError = true;
                if (!response.isCommitted())
                {
                    response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
                }
            }
        }
        finally
        {
            // Runs even when dispatch failed, with the flag true only for an error-free request.
            CollabReusable.closeSession(!hadError);
            closeQuietly(response);
        }

        final long end = System.currentTimeMillis();
        // Elapsed milliseconds; for example, start 1000 and end 1250 register a 250 ms hit.
        ServletStateManager.INSTANCE.registerWebAppServletHit(end - start);
    }

    /**
     * The writer is tried first. getWriter throws IllegalStateException when the output stream was
     * already taken, so the stream is closed instead, and any failure is swallowed so cleanup
     * cannot replace the request's outcome.
     */
    private void closeQuietly(HttpServletResponse response)
    {
        try
        {
            response.getWriter().close();
        }
        catch (IllegalStateException e)
        {
            try
            {
                response.getOutputStream().close();
            }
            catch (IllegalStateException ignored)
            {
            }
            catch (IOException ignored)
            {
            }
        }
        catch (IOException e)
        {
            try
            {
                response.getOutputStream().close();
            }
            catch (IllegalStateException ignored)
            {
            }
            catch (IOException ignored)
            {
            }
        }
    }


    /**
     * @param request the object that contains the request the client has made
     *                of the servlet
     * @param response the object that contains the response the servlet sends
     *                 to the client
     * @throws Throwable if handling the request fails
     */
    private void dispatchRequest(HttpServletRequest request, HttpServletResponse response, HttpSession session, Engine engine) throws Throwable
    {
        // Null means an error or upgrade failure page was already sent, so no controller runs.
        String pageName = getControllerNameAndHandleDatabaseUpgrades(request, response, engine);
        if (pageName == null)
        {
            return;
        }

        // Covers whitespace-only names, which the parameter check earlier lets through.
        if (StringUtils.isBlank(pageName))
        {
            pageName = getDefaultPage();
        }

        // Visitors who are not logged in, and any request for a login page, always get the Front
        // controller whatever page was asked for.
        if (!AuthTicketFilter.RequestAuthenticator.isLoggedIn(request) || isLoginPage(request))
        {
            // no business to call any other controllers if we are not logged in.
            pageName = "Front";
        }

        // Throws ServletException for an unknown or disabled controller, which service turns into
        // a 500.
        Controller controller = loadController(pageName);

        // The retry login page shows the authentication failure on the Front controller it was
        // forced to.
        if (isFailedLoginPage(request))
        {
            controller.appendError("Could not authenticate using the username and password provided.");
        }

        // A servlet that is not secure redirects (302) to the same URI with its public path part
        // stripped, so controllers that need a login are reached through the secure path.
        if (!isSecure() && controller.requiresLogin())
        {
            response.setHeader("Location", CommonHtml.stripPublicPathPart(request.getRequestURI()));
            response.sendError(HttpServletResponse.SC_MOVED_TEMPORARILY);
            return;
        }

        // setPageContext may hand back a different controller to forward to. The loop repeats
        // until a controller returns itself, checking each replacement; on a non-secure servlet, a
        // replacement that needs a login gets 403 rather than a redirect.
        boolean setControllerContextAgain = true;
        while (setControllerContextAgain)
        {
            setControllerContextAgain = false;

            Controller contoller2 = controller.setPageContext(engine, request, response, session);
            if (contoller2 != controller)
            {
                controller = contoller2;
                setControllerContextAgain = true;

                if (!isSecure() && controller.requiresLogin())
                {
                    response.sendError(HttpServletResponse.SC_FORBIDDEN);
                    return;
                }
            }
        }

        // Uses the final controller of the forwarding chain, overriding the default set in
        // service.
        response.setContentType(controller.getMimeType());

        controller.configureResponseHeaders();

        controller.emitResponse();
    }


    /**
     * @param request the object that contains the request the client has made
     *                of the servlet
     * @param response the object that contains the response the servlet sends
     *                 to the client
     * @return the next page to display -- either controller name or command
     * @throws IOException if an input or output error is detected when the servlet performs actions
     * @throws ServletException if the request could not be handled
     */
    protected String getControllerNameAndHandleDatabaseUpgrades(HttpServletRequest request, HttpServletResponse response, Engine engine) throws IOException, ServletException
    {
        final String page;

        // The upgrade path runs only when updatecmd is "initdb" and the database is not valid;
        // after a successful upgrade the default page is shown.
        if ("initdb".equals(request.getParameter("updatecmd")) && !CollabUtils.isDatabaseValid(engine))
        {
            if (!tryUpgrade(engine, response))
            {
                return null;
            }

            page = getDefaultPage();
        }
        else
        {
            // Checks run in order and each writes its own error page, so the first failing one
            // decides what the user sees.
            if (!CollabUtils.isApplicationInitialized())
            {
                CollabUtils.printInitializationErrorMessage(request, response);
                return null;
            }

            // The counter is a system property named by the listener. A value above 1, for example
            // 2, gives "There are 2 instances of ..." on a fatal configuration page.
            final Integer contextRefs = Integer.getInteger(CollaboratorInitializationListener.getContextPathCounterProperty());
            if (contextRefs > 1)
            {
                String contextPath = CollabReusable.getContextPath();
                contextPath = StringUtils.defaultIfEmpty(contextPath, "(root)");

                // The context path is HTML-encoded because it is embedded in the markup of the
                // error page.
                final String contextPathHtml = ESAPI.encoder().encodeForHTML(contextPath);

                final String message =
                    "There are " + contextRefs + " instances of " + Product.current.getProductName() +
                        " registered at '" + contextPathHtml + "' - check for extra" +
                        " *.xml files in <collab server install dir>/tomcat/conf/Catalina/localhost";

                CollabUtils.setErrorMessage("Fatal Configuration Error", message);
                CollabUtils.printApplicationErrorPage(request, response);
                return null;
            }

            if (engine == null)
            {
                CollabUtils.printInitializationErrorMessage(request, response);
                return null;
            }

            if (!CollabUtils.isDatabaseValid(engine))
            {
                CollabUtils.printDatabaseInvalidErrorMessage(engine, request, response);
                return null;
            }

            // A non-null result is the error text, shown as a concurrency error page.
            String error = SingleServerCheck.check(engine);
            if (error != null)
            {
                CollabUtils.printErrorPage(request, response, "Concurrency Exception", error);
                return null;
            }

            // A missing or empty page parameter falls back to the default page.
            page = request.getParameter("page");
            if (page == null || page.length() == 0)
            {
                return getDefaultPage();
            }
        }

        return page;
    }


    /**
     * Returns false without writing anything when there is no engine. Periodic tasks are stopped
     * for the upgrade and restarted in the finally block, whether the upgrade succeeds or throws.
     */
    private boolean tryUpgrade(Engine engine, HttpServletResponse response) throws IOException
    {
        if (engine == null)
        {
            return false;
        }

        try
        {
            PeriodicTasks.stopPeriodicTasks();
            engine.upgradeDataStore(false);
        }
        catch (Throwable e)
        {
            log.error("Critical error upgrading database.", e);
            // The 500 response includes the exception message so the failure cause reaches the
            // browser.
            response.sendError(HttpServletResponse.SC_INTERNAL_SERVER_ERROR,
                "A critical error occurred while upgrading the database: " + e.getMessage() +
                "  Please contact customer support.");

            return false;
        }
        finally
        {
            PeriodicTasks.startPeriodicTasks();
        }

        return true;
    }

    /**
     * @param   pageName  Controller or Command
     * @return  the loaded controller
     * @throws  ServletException if no enabled controller exists for the name
     */
    protected final Controller loadController(String pageName) throws ServletException
    {
        // The class name is the package prefix plus the page name; for example "Front" becomes
        // "com.welvitro.ccollab.controllers.Front". A missing class, a null from loadByClass and a
        // disabled controller each raise ServletException.
        Class controllerClass = null;

        try
        {
            controllerClass = Class.forName((new StringBuilder(80)).append(getControllerPackage()).append(pageName).toString());
        }
        catch (ClassNotFoundException ignored)
        {
        }

        if (controllerClass == null)
        {
            throw new ServletException("No controller for: " + pageName);
        }

        // Check controller
        Controller controller = Controller.loadByClass(controllerClass);

        if (controller == null)
        {
            throw new ServletException("No controller for: " + pageName);
        }

        if (!controller.isEnabled())
        {
            controller = null;
            throw new ServletException(pageName + " is disabled");
        }

        return controller;
    }

    /**
     * Subclasses can override this to resolve page names in another package; the result must end
     * with a dot, because the page name is appended directly.
     */
    protected String getControllerPackage()
    {
        return "com.welvitro.ccollab.controllers.";
    }

    /**
     * Used when the page parameter is missing or blank and after a successful database upgrade.
     */
    protected abstract String getDefaultPage();


    /**
     * Logs at fatal level the request URL, the remote port, every value of every header and every
     * session attribute.
     */
    private void logRequestAndSessionAttributes(HttpServletRequest request, HttpSession session)
    {
        log.fatal("Request: Path: " + request.getRequestURL());
        log.fatal("Request: Remote Port: " + request.getRemotePort());

        Enumeration<?> headerNames = request.getHeaderNames();
        while (headerNames.hasMoreElements())
        {
            String key = (String) headerNames.nextElement();
            Enumeration<?> enumeration = request.getHeaders(key);
            while (enumeration.hasMoreElements())
            {
                log.fatal("Browser Header: " + key + "=" + enumeration.nextElement());
            }
        }

        Enumeration<?> attributeNames = session.getAttributeNames();
        while (attributeNames.hasMoreElements())
        {
            String key = (String) attributeNames.nextElement();
            log.fatal("HttpSession: " + key + "=" + session.getAttribute(key));
        }
    }

    static boolean isFailedLoginPage(HttpServletRequest request)
    {
        // Matches by suffix of the request URI, so any path ending in the retry page name counts.
        return request.getRequestURI().endsWith(LOGIN_RETRY_PAGE);
    }

    static boolean isLoginPage(HttpServletRequest request)
    {
        final String uri = request.getRequestURI();
        // Either login page counts, so both force the Front controller in dispatchRequest.
        return uri.endsWith(LOGIN_PAGE) || uri.endsWith(LOGIN_RETRY_PAGE);
    }

    /**
     * Login pages
     */
    private static final String LOGIN_PAGE = "login.jsp";
    /**
     * Suffixes compared against the request URI.
     */
    private static final String LOGIN_RETRY_PAGE = "login-retry.jsp";

    //---------------------------------------------------------------------------

    // State

    /**
     * The logger.
     */
    protected static final Log log = LogFactory.getLog(ControllerServlet.class);

    //---------------------------------------------------------------------------
}
