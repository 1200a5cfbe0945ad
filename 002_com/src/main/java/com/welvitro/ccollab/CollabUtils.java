package com.welvitro.ccollab;

import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.Comment;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Defect;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.ScmConfig;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.WebUi;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.scm.ServerScmRegistry;
import com.welvitro.ccollab.scm.ServerSideScmImplementation;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.cmdline.ScmCommunicationException;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.scm.ScmAccessControlException;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.text.AbstractTextDecorator;
import com.welvitro.text.HtmlLineDecorator;

import java.io.IOException;
import java.net.InetAddress;
import java.net.URI;
import java.net.UnknownHostException;
import java.sql.SQLException;
import java.util.HashSet;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * Static helpers for review links, for the database-upgrade, initialization and generic error
 * pages, and for per-file SCM access checks. The error heading and message fields are static, so
 * one value is shared by every request.
 */
public final class CollabUtils
{
    private static final Log LOG = LogFactory.getLog(CollabUtils.class);
    /**
     * A non-null errorMessage is the only thing that makes isApplicationInitialized return false;
     * errorHeading is never checked.
     */
    private static String errorMessage = null;
    private static String errorHeading = null;

    /**
     * The display text is HTML-encoded here, so callers can place the result directly inside
     * markup.
     */
    public static String reviewGetHtml(Review review, boolean withTitle)
    {
        return ESAPI.encoder().encodeForHTML(review.getDisplayText(withTitle));
    }

    public static String reviewGetUrl(Review review)
    {
        return CollabReusable.getUrl(WebUi.getReviewSummary(review.getId()).toString());
    }

    /**
     * Only the link text is encoded; the URL from reviewGetUrl is inserted into the href as
     * returned.
     */
    public static String reviewGetLinkedHtml(Review review, boolean withTitle)
    {
        return "<a href=\"" + reviewGetUrl(review) + "\">" + reviewGetHtml(review, withTitle) + "</a>";
    }

    public static URI getDefectURI(Defect d)
    {
        if (d == null) {
            throw new IllegalArgumentException("Defect must not be null.");
        }
        Integer versionId = d.getVersionId();
        URI defectURI;
        // A null or zero version id means the defect is not tied to a file version, so the link
        // falls back to the review summary. Otherwise it opens the file view at the defect's
        // locator.
        if (versionId == null || versionId == 0) {
            defectURI = WebUi.getReviewSummary(d.getReviewId());
        } else {
            defectURI = WebUi.getReviewFile(d.getReviewId(), versionId, d.getLocator(), true);
        }
        return defectURI;
    }

    /**
     * Uses the same rule as getDefectURI. A null or zero version id links to the review summary;
     * any other id links to the file view at the comment's locator.
     */
    public static URI getCommentURI(Comment c)
    {
        if (c == null) {
            throw new IllegalArgumentException("Comment must not be null.");
        }
        Integer versionId = c.getVersionId();
        URI commentURI;
        if (versionId == null || versionId == 0) {
            commentURI = WebUi.getReviewSummary(c.getReviewId());
        } else {
            commentURI = WebUi.getReviewFile(c.getReviewId(), versionId, c.getLocator(), true);
        }
        return commentURI;
    }

    /**
     * Checks whether the database is compatible with the data model.
     *
     * @param manager The data model manager.
     * @return <code>true</code> if the database is valid; <code>false</code> otherwise.
     */
    public static boolean isDatabaseValid(Engine manager)
    {
        // A null engine counts as incompatible rather than causing an exception.
        if (manager == null) {
            return false;
        }

        DatabaseCondition databaseCondition = manager.getDatabaseCondition();
        if (databaseCondition.isDataModelCompatible())
        {
            // Database is valid, no need to do anything further.
            return true;
        }
        else
        {
            return false;
        }
    }

    /**
     * Prints an error message on the current http servlet response.  The purpose of this
     * message is to present enough information that a human can decide what the correct
     * course of action is.
     *
     * @param manager  the data model manager.
     * @param request  the Http servlet request object.
     * @param response the Http servlet response object.
     * @throws IOException
     */
    public static void printDatabaseInvalidErrorMessage(Engine manager,
                                                        HttpServletRequest request,
                                                        HttpServletResponse response)
            throws IOException
    {
        // The writer is obtained outside the try, so a failure to get the response writer reaches
        // the caller as an IOException. Everything after that point is swallowed.
        HtmlWriter out = new HtmlWriter(response.getWriter(), Browser.fromRequest(request));

        try
        {
            // Provide the current database state as a convenience for UI logic
            DatabaseCondition databaseCondition = manager.getDatabaseCondition();
            // The header is named after the DatabaseCondition class and holds the enum name. It is
            // set even when the database is compatible and nothing else is written.
            response.setHeader(DatabaseCondition.class.getName(), databaseCondition.name());

            if (databaseCondition.isDataModelCompatible())
            {
                // Database is valid, no need to do anything further.
                return;
            }

            // Any exception from here, including the IllegalStateException for a condition that
            // needs no action, is caught below and goes only to stderr. The page may be left
            // partly written.
            printUpgradeMessage(out, manager, databaseCondition);
        }
        catch (Throwable e)
        {
            // Last gasp of news is shown on the console, in case something unexpected
            // happens while trying to validate/update the database.
            System.err.println("critical error: unable to validate or update the database; see stack trace below.");
            e.printStackTrace(System.err);
        }
    }

    /**
     * Writes a complete HTML page for the three conditions that need action. Any other condition
     * throws before anything is written.
     */
    private static void printUpgradeMessage(HtmlWriter out, Engine manager, DatabaseCondition databaseCondition)
            throws IOException
    {
        String htmlTitle;
        String htmlInYellowNote;
        switch (databaseCondition)
        {
            case NOT_INITIALIZED:
                htmlTitle = "Database Initialization Required";
                htmlInYellowNote = "<b>" + Product.current.getProductName()
                        + "</b> found the database server but the tables aren't set up yet.  Let's do that now.";
                break;

            // The license problem text is HTML-encoded before it goes into the note. The other
            // notes are built from literals and the product name and are written raw.
            case NEEDS_UPGRADE_BUT_NOT_LICENSED:
                // The current license key is not valid for upgrading to the current version
                String licenseProblem = LicenseManager.getStoredLicenseCodeBootstrapped(manager).checkIllegalUpgrade();
                htmlTitle = "Your license doesn't work with this version of " + Product.current.getProductName();
                htmlInYellowNote = "<b>Licensing Error:</b> " + ESAPI.encoder().encodeForHTML(licenseProblem);
                break;

            case NEEDS_UPGRADE:
                String htmlBackUp = CommonHtml.getLinkToHelpPage("server-backup", "back up");

                htmlTitle = "Database Upgrade Required";
                htmlInYellowNote = "<b>" + Product.current.getProductName() + "</b>"
                        + " requires a database upgrade to continue.  "
                        + "<b>Before proceeding you should "
                        + htmlBackUp
                        + " your current database.</b>";
                break;

            // Reached for every condition that needs no initialize or upgrade, so callers must
            // pass only an incompatible condition.
            default:
                throw new IllegalStateException("Database initialize/upgrade not required; state is: " + databaseCondition);
        }

        out.println("<html><head>");
        String faviconPath = Product.getFeatures().getFavoritesIconPath();
        out.println("<link href='"+faviconPath+"' type='image/x-icon' rel='SHORTCUT ICON'>");
        out.println("<title>" + htmlTitle + "</title>");
        out.println("<style type=\"text/css\">");
        out.println("@import url(css/styles.css);");
        out.println("</style>");
        out.println("</head><body><div class=\"PageTitle\">");
        out.println("<h1>" + htmlTitle + "</h1>");
        out.println("</div>");
        out.println("<div class=\"PageContent\">");
        CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.ERROR);
        out.println("<p class=\"Prose\">");
        out.println(htmlInYellowNote);
        out.println("</p>");
        CommonHtml.printNoteBarEnd(out);

        // The explanation and the button appear only when the condition allows an upgrade.
        // Otherwise the page ends after the note bar.
        if (databaseCondition.isUpgradeAllowed())
        {
            out.println("<p class=\"Prose\">"
                    + "If you are an administrator and are ready to proceed, click the button below to set up "
                    + "the database.  "
                    + "<br><br>This process can take many minutes to complete; "
                    + "<b>please be patient</b>."
                    + "</p>");

            // Initialization and upgrade both post the same "initdb" command; only the button
            // label differs.
            printFixButton(out, databaseCondition == DatabaseCondition.NOT_INITIALIZED ? "Initialize Database" : "Upgrade Database", "initdb");
        }

        out.println("</body></html>");
    }

    /**
     * Posts the command as the hidden field updatecmd to the relative action "go". Both values are
     * quote-encoded because they are placed inside attribute values.
     */
    private static void printFixButton(HtmlWriter out, String title, String command)
            throws IOException
    {
        out.println("<form method=\"POST\" action=\"go\">");                           // $NON-NLS-1$
        out.println("<input type=hidden name=updatecmd value=\"" + HtmlWriter.quotedEncode(command) + "\">");
        out.println("<input class=\"Button\" type=submit value=\"" + HtmlWriter.quotedEncode(title) + "\">");
        out.println("</form>");                                // $NON-NLS-1$
    }

    /**
     * Records an application initialization error, to be shown by
     * {@link #printApplicationErrorPage}.
     *
     * @param herror   an error heading that describes the category of error.
     * @param message  a more detailed message containing HTML text, if necessary.
     */
    public static void setErrorMessage(String herror, String message)
    {
        // Overwrites any earlier values. A later call with a null message makes
        // isApplicationInitialized return true again.
        errorHeading = herror;
        errorMessage = message;
    }

    /**
     * @return <code>true</code> if application initialization was successful; <code>false</code> otherwise.
     */
    public static boolean isApplicationInitialized()
    {
        return (errorMessage == null);
    }

    /**
     * Prints the application initialization error page to the current http servlet response.
     *
     * @param request  the Http servlet request object
     * @param response the Http servlet response object
     * @throws ServletException
     * @throws IOException
     */
    public static void printApplicationErrorPage(HttpServletRequest request,
                                                 HttpServletResponse response)
            throws ServletException, IOException
    {
        // Passes on whatever setErrorMessage last stored. If it was never called, both heading and
        // message are null.
        printErrorPage(request, response, errorHeading, errorMessage);
    }

    public static void printErrorPage(HttpServletRequest request, HttpServletResponse response, String heading, String message) throws ServletException, IOException
    {
        // The status is set before forwarding, so the JSP renders under a 500. The JSP receives
        // the text through the request attributes "heading" and "message".
        response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);
        request.setAttribute("heading", heading);
        request.setAttribute("message", message);
        request.getRequestDispatcher("/jsp/errors/GenericErrorPage.jsp").forward(request, response);
    }

    /**
     * Check user is permitted to download the version content.
     *
     * @param version the version with the file content to be downloaded
     * @param request for the request, so that ip address can be found
     * @return A message as to why the version content may not be downloaded, or <code>null</code>
     *         if the content can be downloaded.
     */
    public static String getWhyNotAllowedToAccessVersionContent(Version version, HttpServletRequest request)
    {
        // Null is the "allowed" result. Every non-null return is a reason that access is denied.
        String ALLOWED_ACCESS = null;
        final User user = CollabReusable.getCurrentUser();
        LOG.debug("User: " + user);
        // A missing user yields a reason instead of an exception, so it is treated as a denial.
        if (user == null)
        {
            String errorMsg = "Error checking access permission: no user logged in";
            LOG.error(errorMsg);
            return errorMsg;
        }

        // If the user is an Admin they can access all files.
        if (user.isAdministrator())
        {
            LOG.debug("User '" + user.getLogin() + "' is an Administrator and can see all files");
            return ALLOWED_ACCESS;
        }

        // Check if going through SCM connection everyone can see this file
        ScmConfig config = version.getChangelist().getScm().getScmConfig();
        // With no SCM config, or a config that does not enforce access permissions, access is
        // granted without contacting the SCM.
        if (config == null)
            return ALLOWED_ACCESS;

        if (!config.isEnforceAccessPermission())
            return ALLOWED_ACCESS;

        String depotPath = version.getFilePath();

        // An unresolvable remote address denies access with a generic reason. The request itself
        // appears only in the log.
        InetAddress host;
        try
        {
            // Resolve the client's address (IPv4 or IPv6) from the request.
            host = InetAddress.getByName(request.getRemoteAddr());
        }
        catch (UnknownHostException e)
        {
            String errorMsg = "Could not get host from servlet request: " + request;
            LOG.error(errorMsg, e);
            return "Error checking access permission - Could not get host from servlet request";
        }

        // The SCM implementation signals denial by throwing ScmAccessControlException, and its
        // message becomes the reason. Configuration and communication failures also deny access,
        // with the message prefixed.
        ServerSideScmImplementation scmImpl = ServerScmRegistry.getServerScmImplementation(config.getScmSystem());
        try
        {
            scmImpl.checkAccessPermission(config, depotPath, user, host);
        }
        catch (ScmConfigurationException e)
        {
            String errorMsg = "Error checking access permission: " + e.getMessage();
            LOG.error(errorMsg, e);
            return errorMsg;
        }
        catch (ScmCommunicationException e)
        {
            String errorMsg = "Error checking access permission: " + e.getMessage();
            LOG.error(errorMsg, e);
            return errorMsg;
        }
        catch (ScmAccessControlException e)
        {
            // A denial is logged at warn level, while configuration and communication failures are
            // logged as errors.
            LOG.warn("User '" + user.getLogin() + "' not allowed to access '" + depotPath + "' from host '" + host.getHostAddress() + "': " + e.getMessage());
            return e.getMessage();
        }

        //If the user passes all access tests, return null (ie. no message as to why the file cannot be accessed).
        return ALLOWED_ACCESS;
    }


    /**
     * Check user is permitted to download/see all of the content for the changelist.
     *
     * @param changelist the changelist with content to be downloaded
     * @param request    for the request, so that ip address can be found
     * @return A message as to why some of the content for this changelist may not be seen/downloaded, or <code>null</code>
     *         if all the content can be downloaded.
     */
    public static String getWhyNotAllowedToAccessChangelistContent(Changelist changelist, HttpServletRequest request)
    {
        final String ALLOWED_ACCESS = null;

        // Versions are checked in order, and the first denial is returned without checking the
        // rest. An empty changelist is allowed.
        for (Version version : changelist.getVersions())
        {
            String reason = getWhyNotAllowedToAccessVersionContent(version, request);
            if (reason != null)
            {
                return reason;
            }

        }

        return ALLOWED_ACCESS;
    }

    /**
     * Returns true only when the server GUID is in smartBearGuids. In addition, user must be null
     * or match the current user's login. A null user skips the login comparison entirely.
     */
    public static boolean isSmartBear(Controller controller, String user) {
        String serverGuid = controller.getEngine().getSystemGlobals().getServerGuid();
        
        // Only allow for SmartBear user currently logged in.
        if( smartBearGuids.contains(serverGuid)
         && (user == null || 
             (controller.getCurrentUser()!=null && user.equals(controller.getCurrentUser().getLogin())))) {
            return true;
        }
        return false;
    }
    
    // Server Guids recognized as SmartBear servers.
    private final static HashSet<String> smartBearGuids = getSmartBearGuids();
    private final static HashSet<String> getSmartBearGuids() {
        HashSet<String> set = new HashSet<String>();
        set.add("05fe59d1cf951ef20a54bd8fdf5758d5");
        set.add("727b231796985b62a6d71d40abbd247f");
        return set;
    }
    
    
    /**
     * Prints an error message on the current http servlet response.
     *
     * @param request  the Http servlet request object.
     * @param response the Http servlet response object.
     * @throws IOException
     */
    public static void printInitializationErrorMessage(HttpServletRequest request, HttpServletResponse response)
            throws IOException
    {
        // As in printDatabaseInvalidErrorMessage, a failure to get the writer propagates and later
        // failures are swallowed.
        HtmlWriter out = new HtmlWriter(response.getWriter(), Browser.fromRequest(request));

        try
        {
            String cause = "";
            String heading = "Initialization Error";
            Exception managerException = CollabReusable.getLastManagerException();
            if( managerException != null ) {
                // getRootCause returns null when there is no nested cause, and the manager
                // exception itself is reported in that case.
                Throwable e = ExceptionUtils.getRootCause(managerException);
                e = e == null ? managerException : e;
                // Only an SQL root cause changes the heading; anything else keeps "Initialization
                // Error".
                if( e instanceof SQLException )
                    heading = "Database Error"; 

                // A null message skips the error block below. When there is no manager exception,
                // cause stays empty and an empty error block is still printed.
                cause = e.getMessage();
                LOG.error("User shown initialization error page, reason: " + cause, e);
            } else {
                LOG.error("User shown initialization error page, unknown reason");
            }

            out.println("<html><head><title>" + heading + "</title></head><body>");
            out.println("<h1>" + heading + "</h1>");
            out.println("<p>An error prevented " + Product.current.getProductName() + " from initializing successfully.</p>");
            out.println("<p>Please ask your system administrator to check the server log for details.</p>");
            
            if(cause!=null) {
                out.println("<h4 style=\"color: #900;\">Error: ");
                AbstractTextDecorator decorator = HtmlLineDecorator.INSTANCE;
                // The cause goes through the decorator with HTML content encoding before output.
                // The heading and product name are written unencoded.
                out.println(decorator.decorate(cause, HtmlContentEncoder.INSTANCE));
                out.println("</h4>");
            }

            out.println("</body></html>");
        }
        catch (Throwable e)
        {
            // Last gasp of news is shown on the console, in case something unexpected
            // happens while trying to present the error page.
            System.err.println("critical error while trying to present an error page; see stack trace below.");
            e.printStackTrace(System.err);
        }
    }

}
