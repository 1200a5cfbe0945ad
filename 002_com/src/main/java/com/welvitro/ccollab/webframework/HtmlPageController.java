/*
 * Renders complete HTML pages for subclass controllers: emitResponse writes an optional document
 * shell (doctype, head and body tags, scroll restore), then an optional standard wrapper
 * (menubars, system-wide notices, page title, an open PageContent div), then printPage, and
 * finally the wrapper footer and the shell footer, in the reverse order of opening. Subclasses
 * supply the page body through print and shape the output through overridable hooks for styles,
 * scripts, onload, refresh, document type and help token. The errorsAndMessages component is added
 * to the controller's component set and is filled with the encoded errors, warnings and messages
 * just before the body is printed. printHtmlFooter reads the same error, warning and message state
 * to decide whether to restore the scroll position.
 */
package com.welvitro.ccollab.webframework;

import com.google.common.collect.ImmutableList;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.Menubar;
import com.welvitro.ccollab.component.ErrorsAndMessages;
import com.welvitro.ccollab.controllers.Admin;
import com.welvitro.ccollab.controllers.Home;
import com.welvitro.ccollab.controllers.Logout;
import com.welvitro.ccollab.controllers.ReportMain;
import com.welvitro.ccollab.controllers.UserPrefs;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseCode;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.DocumentType;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.encoders.HtmlContentEncoder;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.WrappableLineDecorator;
import com.welvitro.html.form.Form;
import com.welvitro.text.CompositeTextDecorator;
import com.welvitro.util.DateFormats;

import java.io.File;
import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import javax.servlet.ServletException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.owasp.esapi.ESAPI;

/**
 * This is base used for all controllers that generate html output.  It provides all the html header output common to all
 * Collab pages--starting with &lt;!doctype html&gt; and finishing with &lt;/body&gt;.
 *
 * By default they all get the standard Collab wrapper
 * as defined in printStandardHeader and printStandardFooter.
 *
 * Use wantStandardWrapper() as necessary to remove the default wrapper.
 */
public abstract class HtmlPageController extends Controller implements ITitledPage {
    /**
     * Returns u "text/html" ;)
     */
    @Override
    public final String getMimeType() {
        // Final, so every subclass answers with the same HTML content type.
        return "text/html";
    }

    /**
     * getMainMenubar turns this token into the Help link, but only when the product supports the
     * in-product manual.
     */
    public abstract String getHelpContextToken();

    /**
     * Used to indicate our page title, without any web encoding.
     */
    @Override
    public abstract String getPageTitle();

    /**
     * Override to return the menubar for this page, otherwise null
     */
    public abstract Menubar getSubMenubar();


    /**
     * Override to cause the page to auto refresh after the specified number of seconds
     * Return 0 for no auto-refresh
     */
    public int getAutoRefreshTimeoutSeconds() {
        // printHtmlHeader emits a meta refresh only for values above zero, so zero or any negative
        // number means no refresh.
        return 0;
    }

    public boolean wantStandardStyles() {
        // When false, only enterprise-styles.css is dropped; ext-all.css is still imported.
        return true;
    }

    @Override
    public boolean wantPageWrapper() {
        // Gates printHtmlHeader and printHtmlFooter, i.e. the doctype, head, the opening body tag
        // and the closing body and html tags.
        return true;
    }

    public boolean wantStandardWrapper() {
        // Gates both printStandardHeader and printStandardFooter with one flag; this keeps the
        // PageContent div opened in the header and closed in the footer balanced.
        return true;
    }

    public String getStyle() {
        // Printed as-is inside the style element after all imports and browser modifications, so
        // its rules take precedence over them.
        return "";
    }

    /**
     * Returns a list of script files that need to be included on the page.
     */
    public List<String> getScriptIncludes() {
        // These come after the standard Ext and utility libraries, so page scripts can rely on
        // them; each gets the context URL and the product version query.
        return Collections.emptyList();
    }

    public String[] getCssIncludes() {
        // Null means none; each entry is printed as an external stylesheet before the style block,
        // so the imported styles come later and win on conflicts.
        return null;
    }

    public String getOnload() {
        // A non-blank value is placed inside a double-quoted onload attribute without encoding, so
        // it must not contain a double quote.
        return null;
    }

    public boolean showScroll() {
        // Returning false adds scroll="no" to the body tag.
        return true;
    }

    /**
     * This will encode getPageTitle() for HTML and return the result.
     *
     * You generally call this when getPageTitle is used for output.
     */
    @Override
    public String getPageTitleHtml() {
        // Same encoding that printHtmlHeader applies for the title element.
        return ESAPI.encoder().encodeForHTML(getPageTitle());
    }

    @Override
    protected Set<? extends Component> getComponents() {
        // Builds a new set from the parent's components, then adds this page's errors-and-messages
        // component to it.
        Set<Component> components = new HashSet<Component>(super.getComponents());
        components.add(errorsAndMessages);

        return components;
    }

    /**
     * The basic (non-headers) body of a webpage.
     */
    public abstract void print(HtmlWriter out) throws IOException, CollabException;

    /**
     * Complete the GET/POST request response.
     *
     * This will add header/footer as needed.
     */
    @Override
    public final void emitResponse() throws IOException, CollabException {
        // The Browser detected from the request is reused later for style modifications, line
        // wrapping and the scrollTo check.
        HtmlWriter out = new HtmlWriter(getResponse().getWriter(), Browser.fromRequest(getRequest()));

        // Shell, then wrapper, then body; the closing calls below run in reverse order so the tags
        // nest correctly.
        if (wantPageWrapper()) {
            printHtmlHeader(out);
        }

        if (wantStandardWrapper()) {
            printStandardHeader(out);
        }

        printPage(out);

        if (wantStandardWrapper()) {
            // getEngine may be null here; printStandardFooter falls back to product defaults in
            // that case.
            printStandardFooter(out, getEngine());
        }

        if (wantPageWrapper()) {
            printHtmlFooter(out);
        }
    }

    public final void printPage(HtmlWriter out) throws IOException {
        // Page-variable form first, then the errors/messages component, then the subclass body.
        emitPageVariableForm(out);

        // The component gets the encoded errors, warnings and messages as they stand at this
        // point, before the subclass body runs.
        errorsAndMessages.setErrorsAndMessages(getEncodedErrors(), getEncodedWarnings(), getEncodedMessages());
        errorsAndMessages.printAutoRefresh(out);

        try {
            // A CollabException from the body is logged and swallowed so the footers and closing
            // tags are still written; the page may be cut short mid-body. IOException is not
            // caught and still propagates.
            print(out);
        } catch (CollabException e) {
            // Log the exception and carry on with the rest of the page.
            LOG.warn("Exception occurred printing page: ", e);
        }
    }

    /**
     * Empty by default; called inside head after all script includes and before the form
     * initialization script.
     */
    public void emitPageSpecificHeaders(HtmlWriter out) throws IOException {
    }

    /**
     * We print out our HTML header.
     */
    protected void printHtmlHeader(HtmlWriter out) throws IOException {

        // version number appended to CSS/JS URLs so cached copies are invalidated when the product is upgraded
        final String productVersion = Product.current.getProductVersionNumber();

        // The doctype comes from getDocumentType, which defaults to QUIRKS.
        CommonHtml.printDocumentType(out, getDocumentType());
        out.println("<html><head profile=\"http://a9.com/-/spec/opensearch/1.1/\">");

        out.println("<meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-8\">");

        //Allow us to set cookies when we're in an IFRAME on a Microsoft Browser
        out.println("<meta http-equiv=\"P3P\" content='CP=\"NON CUR OUR LEG PHY ONL\"'>");

        if (getAutoRefreshTimeoutSeconds() > 0) {
            // For example, a timeout of 30 produces content="30;", reloading the same URL after 30
            // seconds.
            out.println("<meta http-equiv=\"refresh\" content=\"" + getAutoRefreshTimeoutSeconds() + ";\">");
        }

        // The favicon path from product features is joined to the context path with a slash.
        final String favoritesIconUrl = CollabReusable.getContextPath() + "/" +
                Product.getFeatures().getFavoritesIconPath();
        out.println("<link href='" + favoritesIconUrl + "' type='image/x-icon' " + "rel='SHORTCUT ICON'>");

        final String openSearchUrl = CollabReusable.getContextPath() + "/opensearch.xml";
        out.println("<link rel='search' type='application/opensearchdescription+xml' href='" + openSearchUrl +
                "' title='Review search'/>");

        // The title is HTML-encoded here; getPageTitle itself must return plain text.
        out.println("<title>" + ESAPI.encoder().encodeForHTML(getPageTitle()) + "</title>");


        final String[] cssIncludes = getCssIncludes();
        if (cssIncludes != null) {
            for (int i = 0; i < cssIncludes.length; i++) {
                // Each entry is resolved by getContextUrl first and the version is appended
                // afterwards, e.g. "css/a.css" becomes the context URL for it followed by "?" and
                // the product version.
                out.printCssExternal(getContextUrl(cssIncludes[i]) + "?" + productVersion);
            }
        }

        // Order in the style block is ext-all, enterprise-styles, browser-specific modifications,
        // then getStyle, so later rules override earlier ones.
        out.println("<style type=\"text/css\">");
        //inject ccollab css last for importance
        out.println("@import url(" + getContextUrl("ext/resources/css/ext-all.css") + "?" + productVersion + ");");
        if (wantStandardStyles()) {
            out.println("@import url(" + getContextUrl("css/enterprise-styles.css") + "?" + productVersion + ");");
        }
        out.getBrowser().emitStyleModifications(out);
        out.println(getStyle());
        out.println("</style>");


        // Production builds get the minified libraries and others the debug ones; both lists load
        // ext-base before ext-all.
        final List<String> scriptIncludes = ImmutableList.<String>builder()
                .addAll(Product.current.isProduction() ? PRODUCTION_JAVASCRIPT_LIBRARIES : DEVELOPMENT_JAVASCRIPT_LIBRARIES)
                .addAll(getScriptIncludes())
                .build();
        for (String includeFile : scriptIncludes) {
            // Unlike the CSS loop, the version query is appended before getContextUrl is called.
            String include = includeFile + "?" + productVersion;
            out.printJavaScriptExternal(getContextUrl(include));
        }

        emitPageSpecificHeaders(out);

        // If there are form initialization scripts, write them out in the header.
        final String formInitialization = getEncodedFormInitialization();
        // A blank result skips the script block entirely, so pages without forms emit no
        // Ext.onReady call.
        if (StringUtils.isNotBlank(formInitialization)) {
            out.printJavaScriptStart();
            // Wrapping in Ext.onReady delays the form scripts until the DOM is ready, which
            // matters because they are emitted inside head.
            out.println("Ext.onReady( function() {");
            out.print(formInitialization);
            out.println("});");
            out.printJavaScriptEnd();
        }

        out.println("</head>");

        // The whole head is flushed to the client before the body is built.
        out.flush();

        // print out the body tag, optionally with an 'onload' attribute (just in case they exist)
        final StringBuilder body = new StringBuilder(50).append("<body id=\"body\" ");
        final String onload = getOnload();
        // The onload attribute is added only when getOnload is non-blank; null and whitespace are
        // both skipped.
        if (StringUtils.isNotBlank(onload)) {
            body.append("onload=\"").append(onload).append("\" ");
        }
        if (!showScroll()) {
            body.append("scroll=\"no\" ");
        }
        body.append('>');
        out.println(body.toString());
    }


    /**
     * Print out the HTML footer.  If there were no errors, warnings or messages, we emit javascript to
     * restore the scroll position given by the offsetX/offsetY request parameters.
     */
    protected void printHtmlFooter(HtmlWriter out) throws IOException {
        // restore the scroll position only when there is nothing to show at the top of the page
        if ((!haveErrors()) && (!haveWarnings()) && (!haveMessages())) {
            // Scroll offsets passed by the previous page; both must be present for anything to be
            // emitted.
            String offsetX = getRequest().getParameter("offsetX");
            String offsetY = getRequest().getParameter("offsetY");

            if ((offsetX != null) && (offsetY != null)) {
                // Parsed only for validation: if either value is not an integer, both are reset,
                // e.g. offsetX "12" and offsetY "abc" become 0 and 0, so only integer text reaches
                // the script.
                try {
                    Integer.parseInt(offsetX);
                    Integer.parseInt(offsetY);
                } catch (NumberFormatException e) {
                    offsetX = "0";
                    offsetY = "0";
                }

                // Scrolling is skipped entirely for browsers whose script does not support
                // scrollTo.
                if (out.getBrowser().jsSupportsScrollTo()) {
                    out.printJavaScriptStart();
                    out.println("window.scrollTo( " + offsetX + ", " + offsetY + " );");
                    // The same scroll is repeated after a 1 ms timeout, in addition to the
                    // immediate call.
                    out.println("setTimeout( 'window.scrollTo( " + offsetX + ", " + offsetY + " );', 1 );");
                    out.printJavaScriptEnd();
                }
            }
        }

        // Closes the body and html tags opened by printHtmlHeader.
        out.println("</body></html>\r\n");
    }


    protected void printStandardHeader(HtmlWriter out) throws IOException {
        // Main menubar first, then the page's optional sub menubar; a null from either is skipped.
        Menubar menubar = getMainMenubar();
        if (menubar != null) menubar.print(out, this);

        menubar = getSubMenubar();
        if (menubar != null) menubar.print(out, this);

        // Both notices come from system globals; printHeaderMessage skips blank ones.
        printHeaderMessage(out, "WARNINGS", getEngine().getSystemGlobals().getSystemWideWarnings());
        printHeaderMessage(out, "Message from the administrator", getEngine().getSystemGlobals().getSystemWideMessage());

        printStandardPageTitle(out);

        //whatever page comes next - is supposed to materialize right in here
        out.println("<div class=\"PageContent\">");
    }

    /**
     * The title is written without encoding, so callers pass fixed text. The message is run
     * through the default text decorator and a WrappableLineDecorator, with HtmlContentEncoder
     * applied during decoration.
     */
    private void printHeaderMessage(HtmlWriter out, String title, String message) throws IOException {
        if (StringUtils.isNotBlank(message)) {
            CommonHtml.printNoteBarStart(out, CommonHtml.NotebarVariant.SYSTEM_MESSAGE);
            out.println("<h2>" + title + "</h2>");

            final CompositeTextDecorator newDecorator = new CompositeTextDecorator();
            newDecorator.addDecorator(CollabReusable.getDefaultTextDecorator());
            newDecorator.addDecorator(new WrappableLineDecorator(out.getBrowser(), 15));
            out.println(newDecorator.decorate(message, HtmlContentEncoder.INSTANCE));
            CommonHtml.printNoteBarEnd(out);
        }
    }

    /**
     * If you want to skip, or override the title you can by overriding this and then calling it of course if you like.
     */
    protected void printStandardPageTitle(HtmlWriter out) throws IOException {
        // Delegates to CommonHtml, which receives this page as the title source.
        CommonHtml.printPageTitle(out, this);
    }

    /**
     * The standard Collab footer.
     */
    protected void printStandardFooter(HtmlWriter out, Engine engine) throws IOException {
        final SystemGlobals systemGlobals;
        final LicenseCode displayLicenseCode;

        // With no engine there are no system globals and no license code, so the support address
        // falls back to the product default and no expiry date is shown.
        if (engine == null) {
            systemGlobals = null;
            displayLicenseCode = null;
        } else {
            systemGlobals = engine.getSystemGlobals();
            displayLicenseCode = LicenseManager.getStoredLicenseCode(engine);
        }

        final String supportEmail = (systemGlobals == null)
                ? Product.current.getProductSupportEmail()
                : systemGlobals.getSupportEmailAddress();

        final User currentUser = getCurrentUser();

        out.println();
        // Closes the PageContent div opened at the end of printStandardHeader.
        out.println("</div>");
        out.print("<div class=\"Footer\">\r\n");

        // The support link and expiry date appear only for products that receive support.
        if (Product.getFeatures().receivesSupport()) {
            out.print("\t<a href=\"mailto:");
            // Only the address is URL-encoded; the subject is built from the product name and
            // version as-is.
            out.print(HtmlWriter.urlEncode(supportEmail));
            out.print("?subject=");
            out.print(Product.current.getProductName());
            out.print(" v");
            out.print(Product.current.getProductVersionNumber());
            out.print(" Support Request\" title=\"Send support request\">Support</a>\r\n");

            if (displayLicenseCode != null) {
                final Date supportUntilDate = displayLicenseCode.getUpgradeExpirationDate();
                // The expiry date is formatted in UTC, so it does not shift with the server's time
                // zone.
                final String supportUntil = DateFormats.DATE.format(supportUntilDate, TimeZone.getTimeZone("utc"));
                final String companyKey = displayLicenseCode.getCompanyKey();

                out.print("\t until <a title=\"" + companyKey + "\">" + supportUntil + "</a>\r\n ");
            }
            out.print("\t|\r\n");
        }

        // DO NOT HTML ENCODE companyKey

        if (systemGlobals != null && (systemGlobals.getShowSystemDumpToUsers() || currentUser != null &&
                currentUser.isAdministrator())) {
            // Reads reviewid from the request, as either reviewid or pv_reviewid, and records it
            // in page state. When present, it is carried into the SystemDump link, e.g.
            // reviewid=42 yields a link with that parameter; when absent, the link has no
            // parameters.
            final String reviewid = registerPageState("reviewid", null);
            final Map<String, String> params = reviewid == null ? Collections.<String, String>emptyMap() :
                    Collections.singletonMap("reviewid", reviewid);

            final String systemDumpUrl = CollabReusable.getUrlToControllerRelative("SystemDump", params);

            out.print("\t<a href=\"" + systemDumpUrl + "\" title=\"Show system and client configuration\">System</a> | ");
        }

        // The bare product version number follows the optional Support and System links.
        out.print(Product.current.getProductVersionNumber() + " | ");

        out.print("&copy; ");
        out.print(Product.current.getCopyrightYears());
        out.print(" <a href=\"");
        out.print(Product.current.getCompanyUrl());
        out.print("\" title=\"Company web site\" target=\"_blank\">");
        // The legal name is HTML-encoded; the company URL above is printed as provided.
        out.print(ESAPI.encoder().encodeForHTML(Product.current.getCompanyLegalName()));
        out.print("</a>.\r\n");

        out.print("\t&nbsp;\r\n");

        out.print("\t<br>&nbsp;\r\n");

        out.print("</div>\r\n");
    }

    protected Menubar getMainMenubar() {
        User currentUser = getCurrentUser();

        final Menubar.Item title = new Menubar.Item();
        // The product name is encoded, but the display version is inserted directly into
        // escapedText.
        title.escapedText = "<span class=\"MainProductName\">" +
                ESAPI.encoder().encodeForHTML(Product.current.getProductName()) + "</span> " +
                Product.current.getDisplayProductVersion() + " - ";

        if (currentUser == null) {
            title.escapedText += "not logged in";
        } else {
            final String userName = ESAPI.encoder().encodeForHTML(currentUser.getDisplayName());
            title.escapedText += "logged in as <b>" + userName + "</b>";
        }

        // An empty company name leaves out the " at ..." suffix.
        if (getEngine().getSystemGlobals().getCompanyName().length() > 0) {
            title.escapedText += " at " + ESAPI.encoder().encodeForHTML(getEngine().getSystemGlobals().getCompanyName());
        }

        title.leftSide = true;

        final Menubar.Item home = new Menubar.Item();
        home.escapedText = "Home";
        home.href = CollabReusable.getUrlToControllerRelative(Home.class);
        home.tooltip = "Your front page";
        home.icon = IconImage.HOME;

        final Menubar.Item prefs = new Menubar.Item();
        prefs.escapedText = "Prefs";
        prefs.href = CollabReusable.getUrlToControllerRelative(UserPrefs.class);
        prefs.tooltip = "User preferences";
        prefs.icon = IconImage.PREFERENCES;

        final Menubar.Item admin = new Menubar.Item();
        admin.escapedText = "Admin";
        admin.href = CollabReusable.getUrlToControllerRelative(Admin.class);
        admin.tooltip = "Server settings";
        admin.icon = IconImage.ADMIN_OPTIONS;

        final Menubar.Item help = new Menubar.Item();
        help.escapedText = "Help";
        help.inNewWindow = true;
        help.tooltip = "On-line help";
        help.icon = IconImage.HELP;
        if (Product.getFeatures().supportsInProductManual()) {
            // Falls back to a fixed external URL when the in-product manual is not supported.
            help.href = CommonHtml.getUrlToHelpPage(getHelpContextToken());
        } else {
            help.href = "http://www.CodeReviewer.org";
        }

        // Admin is shown only to a logged-in user for whom at least one admin page is enabled.
        if ((currentUser == null) || !Admin.isAnyPageEnabled(currentUser)) {
            return new Menubar(1,
                    new Menubar.Item[]{title, home, prefs, help});
        }

        return new Menubar(1,
                new Menubar.Item[]{title, home, prefs, admin, help});
    }

    /**
     * Builds the secondary menubar at style level 2: search form, license warning, Refresh,
     * optionally Reports, and Log Off.
     */
    protected Menubar getReviewMenubar() {
        User currentUser = getCurrentUser();
        Engine engine = getEngine();

        final ArrayList<Menubar.Item> items = new ArrayList<Menubar.Item>(30);

        final Menubar.Item jump = new Menubar.Item();
        // The previous search text is echoed back HTML-encoded; a missing parameter becomes an
        // empty value.
        String searchTextValue = getRequest().getParameter("superSearchField");

        if (searchTextValue == null) {
            searchTextValue = "";
        } else {
            searchTextValue = ESAPI.encoder().encodeForHTML(searchTextValue);
        }

        jump.escapedText =
                "<form action=\"go\" method=\"post\" enctype=\"application/x-www-form-urlencoded;charset=UTF-8\" accept-charset=\"UTF-8\" title=\"Search everything at once\">" +
                        "Search: <input type=\"text\" name=\"superSearchField\" size=\"15\" maxlength=\"200\" " +
                        "title=\"Search everything at once\" value=\"" + searchTextValue + "\" class=\"SubHeaderTextBox\" >" +
                        "<input type=\"hidden\" name=\"page\" value=\"SuperSearch\" /></form> ";
        jump.leftSide = true;
        items.add(jump);

        final Menubar.Item licenseMessage = new Menubar.Item();
        // The license warning is used directly as escapedText, so its HTML is emitted as returned.
        licenseMessage.escapedText = LicenseManager.getLicenseWarning(engine);
        licenseMessage.leftSide = true;
        items.add(licenseMessage);

        final Menubar.Item refresh = new Menubar.JavascriptItem();
        refresh.escapedText = "Refresh";
        refresh.href = "javascript:refresh(window)";
        refresh.tooltip = "Refresh the current page";
        refresh.icon = IconImage.REFRESH;
        items.add(refresh);

        // only show the reports menu if the reports are available and the user has access to them.

        if (Product.getFeatures().supportsReports() && (currentUser != null) && engine != null && engine.getSystemGlobals()
                .getShowReportsAccess().hasAccess(currentUser)) {
            // Reached only when the product supports reports, a user is logged in, an engine
            // exists and the report access rule admits that user.
            final Menubar.Item reports = new Menubar.Item();
            reports.escapedText = "Reports";
            reports.href = CollabReusable.getUrlToControllerRelative(ReportMain.class);
            reports.tooltip = "Report center";
            reports.icon = IconImage.REPORTS;
            items.add(reports);
        }

        final Menubar.Item logOff = new Menubar.Item();
        logOff.escapedText = "Log Off";
        logOff.href = CollabReusable.getUrlToControllerRelative(Logout.class);
        logOff.tooltip = "Log off the " + Product.current.getProductName() + " server";
        logOff.icon = IconImage.LOGOFF;
        items.add(logOff);

        final int MENUBAR_STYLE_LEVEL = 2;
        return new Menubar(MENUBAR_STYLE_LEVEL, items.toArray(new Menubar.Item[items.size()]));
    }

    /**
     * Concatenates every form's initialization script, making sure each one ends with a newline.
     * For example, "a()" and "b()\n" give "a()\nb()\n". With no forms the result is empty, and
     * printHtmlHeader then skips the onReady block.
     */
    public String getEncodedFormInitialization() {
        final StringBuilder result = new StringBuilder(300);

        for (Form form : getForms()) {
            result.append(form.getEncodedInitializationScript());

            // The length check avoids adding a lone newline while every script so far has been
            // empty.
            if ((result.length() > 0) && (result.charAt(result.length() - 1) != '\n')) {
                result.append('\n');
            }
        }

        return result.toString();
    }


    /**
     * The document type to use for this page. Defaults to QUIRKS.
     */
    public DocumentType getDocumentType() {
        // Passed to CommonHtml.printDocumentType at the top of printHtmlHeader.
        return DocumentType.QUIRKS;
    }

    /**
     * Report MySQL JDBC missing or wrong config files errors as servlet output.
     */
    private static void jdbcConnectionError(HtmlWriter out, SQLException e) throws ServletException, IOException {
        out.println("<h1>" + Product.current.getProductName() + " Database Connectivity Error</h1>");

        final String errorMessage = e.getMessage();

        // Checks run in order and the first match wins: "Unknown database" and the
        // ConnectException name are matched case-sensitively, "access denied" case-insensitively.
        // The raw message is shown for every case except the network one.
        if (errorMessage.indexOf("Unknown database") >= 0) {
            out.println("<h2>Database does not exist</h2>");
            out.println("<p>The database server claims the database does not exist.</p>");
            out.println("<p><b>System Error Message:</b><br><tt>" + errorMessage + "</tt></p>");
        } else if (errorMessage.indexOf("java.net.ConnectException") >= 0) {
            out.println("<h2>Database server not found on the network</h2>");
            out.println("<p>The database server is not available on the network.  This might be because it is not " +
                    "running, or because the machine it is running on is not available.</p>");
        } else if (errorMessage.toLowerCase().indexOf("access denied") >= 0) {
            out.println("<h2>Database user authentication error</h2>");
            out.println("<p>The database username and/or password is incorrect, or the user does not have full access" +
                    " rights to the database.</p>");
            out.println("<p><b>System Error Message:</b><br><tt>" + errorMessage + "</tt></p>");
        } else {
            out.println("<h2>Unrecognized problem</h2>");
            out.println("<p><b>System Error Message:</b><br><tt>" + errorMessage + "</tt></p>");
        }

        // The path is resolved through getPathOnDisk and canonicalized so the page shows an
        // absolute file location.
        final String serverXmlPath = new File(CollabReusable.getPathOnDisk("../../conf/Catalina/localhost/context" + ".xml")).getCanonicalPath();
        out.println("<h4>How to Fix:</h4>");
        out.println("<p>First make sure you can connect to your database using some other tool.</p>");
        out.println("<p>If that works, the database configuration provided to " + Product.current.getProductName() +
                " is probably incorrect.</p>");
        out.println("<p>The " + Product.current.getProductName() + " database configuration appears at the bottom of:<br><tt>");
        out.println(serverXmlPath);
        out.println("</tt><br>" +
                "Make sure the JDBC connection URL is pointing to the right hostname and database.  Also make sure " +
                "the username (and optional password) is correct.</p>");
        out.println("<p>Once the configuration is updated, restart the <tt>ccollab-server</tt> service " +
                "to pick up the changes.  Then refresh this page.</p>");
        out.println("<p>Contact us at <a href=\"mailto:" + Product.current.getProductSupportEmail() + "\">" +
                Product.current.getProductSupportEmail() + "</a> or " + Product.current
                .getProductSupportPhone() + " for assistance.</p>");
        out.println("<h3>Additional Error Information:</h3>");

        // The stack trace is written into the page and then logged at fatal level.
        out.printStackTrace(e);

        LOG.fatal("JDBC Exception", e);
    }

    /************************************************************************************************
     **  Data Members
     ***********************************************************************************************/
    private ErrorsAndMessages errorsAndMessages = new ErrorsAndMessages();

    /**
     * Minified libraries loaded in production, in this order.
     */
    private static final List<String> PRODUCTION_JAVASCRIPT_LIBRARIES = ImmutableList.of(
            "ext/adapter/ext/ext-base.js",
            "ext/ext-all.js",
            "script/jsutil-min.js",
            "script/dom-min.js"
    );

    /**
     * Debug counterparts of the production list, in the same order.
     */
    private static final List<String> DEVELOPMENT_JAVASCRIPT_LIBRARIES = ImmutableList.of(
            "ext/adapter/ext/ext-base-debug.js",
            "ext/ext-all-debug.js",
            "script/jsutil.js",
            "script/dom.js"
    );

    /**
     * Shared by all instances; printPage uses it to log exceptions from the subclass body.
     */
    private static final Log LOG = LogFactory.getLog(HtmlPageController.class);
}
