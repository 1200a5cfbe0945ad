/*
 * Renders a troubleshooting page that offers a dump-download form and shows read-only tables about
 * the request, database connection, server properties, caches and JVM. doInit builds the form
 * first, and its default values depend on whether the request names a review. doPageLoad then
 * decides whether the viewer may stay on the page, and print writes the sections in a fixed order
 * using the inputs from doInit. Only the form posts anywhere, to a separate data URL. Everything
 * else is read from the current request, the engine, system properties or the shared cache
 * instances.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.Menubar;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.diff.VersionDiffCache;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.webframework.Controller;
import com.welvitro.ccollab.webframework.HtmlPageController;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.html.form.InputBoolean;
import com.welvitro.html.form.InputHidden;
import com.welvitro.html.table.DataColumn;
import com.welvitro.html.table.DataColumnFormatted;
import com.welvitro.html.table.DataColumnPath;
import com.welvitro.html.table.DataTable;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.UtcDateUtils;

import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Map;

/**
 * Page controller for the dump and diagnostics screen; the form fields below are built per
 * instance in doInit and read back in print.
 */
public class SystemDump extends HtmlPageController
{
	public String getPageTitle() { return "System Dump"; }
	public String getHelpContextToken() { return "server-troubleshooting"; }
	public Menubar getSubMenubar() { return null; }
	/**
	 * Login is not enforced by the framework here, so access is decided in doPageLoad through
	 * allowUserOnPage instead.
	 */
	public boolean requiresLogin() { return false; }
	
	/**
	 * Makes every data table on this page span the full width.
	 */
	@Override
	public String getStyle()
	{
		return "TABLE.DataTable { width: 100%; }";
	}

	/**
	 * Grants access either to a logged-in administrator or, when the system setting to show the
	 * dump to users is on, to anyone, including a visitor with no current user.
	 */
	private boolean allowUserOnPage()
	{
		if ( getCurrentUser() != null && getCurrentUser().isAdministrator() )
			return true;
		
		if ( engine.getSystemGlobals().getShowSystemDumpToUsers() )
			return true;
		
		return false;
	}
	
	/**
	 * Form and inputs are created in doInit and printed in print, so doInit must run before print
	 * or these are still null.
	 */
	private Form formDump;
	private InputBoolean inputObfuscate;
	private InputBoolean inputWithFiles;
	private InputBoolean inputConfigOnly;
	private InputBoolean inputWithServerLogs;
	/**
	 * Stays null unless the request names a review, so any use must check it first.
	 */
	private InputBoolean inputReviewId;
	
	public SystemDump()
	{
	}
	
	/**
	 * Builds the dump form; the order of addInput calls is the order the fields appear on the
	 * page.
	 */
	public void doInit()
	{
		super.doInit();

		// Looked up before the inputs because it changes their defaults and whether the
		// review-restriction field exists at all.
		Review review = getReferringReview();
		
		formDump = new Form();
		formDump.setName("systemDump");
		formDump.setSubmitTitle("Download Dump File");
		formDump.setHasRevert(false);
		// The form submits to the separate data URL, not back to this controller, so this class
		// never handles the download itself.
		formDump.setAction("data/server");
		addForm(formDump);
		
		// Hidden flag sent with every submission, whatever the visible choices are.
		formDump.addInput(new InputHidden("dump", "1"));
		
		// Each boolean input takes a value/label pair for each of its two choices; here "0" is
		// plain data and "1" masks sensitive content.
		inputObfuscate = new InputBoolean("0","Normal","1","Obfuscated");
		inputObfuscate.setName("obfuscate");
		inputObfuscate.setTitle("Data Format");
		// The support contact in the help text comes from the current product's company name
		// instead of being fixed.
		inputObfuscate.setEncodedHelpDoc("Selecting \"obfuscated\" will cause all file content, user names, file paths, " +
				"and other potentially sensitive information to be replaced with gibberish or generic text (e.g. User1, User2)." +
				"  Normally you shouldn't use this mode, but it can be useful when creating data dumps that will be sent to " + 
				Product.current.getCompanyNormalName() + " technical support if there is a security concern.");
		inputObfuscate.setDefaultValue(false);
		formDump.addInput(inputObfuscate);
		
		inputWithServerLogs = new InputBoolean("0","Don't include server logs","1","Include server logs");
		inputWithServerLogs.setName("withserverlogs");
		inputWithServerLogs.setTitle("Server Logs");
		inputWithServerLogs.setEncodedHelpDoc("Warning: including all server logs increases how long it takes to generate the dump file and will increase the size of the dump file.");
		inputWithServerLogs.setDefaultValue(true);
		formDump.addInput(inputWithServerLogs);
		
		inputWithFiles = new InputBoolean("0","No file content","1","Include all file content");
		inputWithFiles.setName("withfiles");
		inputWithFiles.setTitle("File Contents");
		inputWithFiles.setEncodedHelpDoc("Warning: including all file content can result in a multi-gigabyte dump file.");
		// File content is included by default only when a review was found, because a single
		// review's files stay small compared with the whole database.
		inputWithFiles.setDefaultValue(review!=null);
		formDump.addInput(inputWithFiles);
		
		inputConfigOnly = new InputBoolean("0", "Complete database dump", "1", "System configuration only - no review data");
		inputConfigOnly.setName("configonly");
		inputConfigOnly.setTitle("Which Data");
		inputConfigOnly.setEncodedHelpDoc("Getting just the system configuration is useful if you want to \"start over\" with the same basic configuration but with no reviews.");
		inputConfigOnly.setDefaultValue(false);
		formDump.addInput(inputConfigOnly);
		
		// The restriction field exists only when a review was found; with reviewid=42 its two
		// submitted values are "-1" for a full dump or "42" for that review alone.
		if ( review != null )
		{
			inputReviewId = new InputBoolean("-1", "Complete database dump", String.valueOf(review.getId()), "Only data from Review ID " + review.getId());
			inputReviewId.setName("reviewid");
			inputReviewId.setTitle("Restrict to One Review");
			inputReviewId.setEncodedHelpDoc("Dump just this review if you're creating a dump for debugging purposes.");
			// When present, it defaults to restricting the dump to the referring review.
			inputReviewId.setDefaultValue(true);
			formDump.addInput(inputReviewId);
		}
	}
	
	/**
	 * A redirect from the base class wins first; only after that is the page's own access rule
	 * applied.
	 */
	public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException
	{
		Controller redirect = super.doPageLoad(fillFormSuccessful);
		if ( redirect != null )
			return redirect;
		
		if ( !allowUserOnPage() )
		{
			// The error is queued and the viewer is sent to Home instead of seeing the page.
			appendError("Only administrators are allowed to access the System Dump.");
			return new Home();
		}
		
		return null;
	}
	
	/**
	 * Writes the page top to bottom, one titled box per section, flushing after most boxes so each
	 * finished section reaches the client before the next one is built.
	 */
	public void print(HtmlWriter out) throws IOException
	{
		CommonHtml.printTitleBoxStart(out, "Server Backup/Debugging Dump");
		CommonHtml.printTitleBoxStartContent(out);

		out.println("<p>Use this form to produce a Zip file containing all server data, useful for backup or debugging.</p>");
		
		formDump.printAsLongForm(this, out);
		
		CommonHtml.printTitleBoxEnd(out);
		
		User user = getCurrentUser();
		// The Debugging links box is limited to administrators even when non-administrators may
		// view the rest of the page.
		if ( user != null && user.isAdministrator() )
		{
			CommonHtml.printTitleBoxStart(out, "Debugging");
			CommonHtml.printTitleBoxStartContent(out);
			out.println("<style>UL { list-style-type: square; font-size: 9pt; line-height: 12pt; }</style>");
			out.println("<ul>");
			out.println("<li><a href=\"" + getContextUrl("diagnostics") + "\">Diagnostic Utility</a></li>");
			out.println("</li>");
			out.println("</ul>");
			CommonHtml.printTitleBoxEnd(out);
			out.flush();
		}
		
		CommonHtml.printTitleBoxStart(out, "Client/Server Connection");
		CommonHtml.printTitleBoxStartContent(out);

		DataTable clientConfig = new DataTable();
		clientConfig.addColumn(new DataColumn("Label"));
		clientConfig.addColumn(new DataColumnFormatted("Value"));
		clientConfig.addRow("Browser", out.getBrowser());
		clientConfig.addRow("Requested URL", getAbsoluteUrl(CollabReusable.getUrlToControllerRelative(SystemDump.class)));
		clientConfig.addRow("Content Cache", PathUtils.canonicalize(CollabReusable.getContentCache()));
		clientConfig.addRow("Context Path", getRequest().getContextPath());
		clientConfig.addRow("Local Host", getRequest().getLocalAddr() + ":" + getRequest().getLocalPort() + " (" + getRequest().getLocalName() + ")");
		clientConfig.addRow("Remote Host", getRequest().getRemoteAddr() + ":" + getRequest().getRemotePort() + " (" + getRequest().getRemoteHost() + ") as " + getRequest().getRemoteUser());
		clientConfig.addRow("Auth Type", getRequest().getAuthType() + "; is secure = " + getRequest().isSecure());
		clientConfig.addRow("Locale", getRequest().getLocale());
		clientConfig.addRow("Server Time", UtcDateUtils.UTC());
		clientConfig.addRow("Path Info", getRequest().getPathInfo());
		clientConfig.addRow("Path Translated", getRequest().getPathTranslated());
		
		// Adds one row per request header, labelled with a prefix so headers stay apart from the
		// fixed rows above.
		Enumeration enumHeader = getRequest().getHeaderNames();
		while ( enumHeader.hasMoreElements() )
		{
			String header = (String)enumHeader.nextElement();
			clientConfig.addRow("(Header) " + header, getRequest().getHeader(header));
		}
		
		// Request attributes are added the same way; values are passed as objects and formatted by
		// the value column.
		Enumeration enumAttr = getRequest().getAttributeNames();
		while ( enumAttr.hasMoreElements() )
		{
			String attrName = (String)enumAttr.nextElement();
			clientConfig.addRow("(Attribute) " + attrName, getRequest().getAttribute(attrName));
		}
		clientConfig.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
		
		CommonHtml.printTitleBoxEnd(out);
		out.flush();
		
		CommonHtml.printTitleBoxStart(out, "Database Connection");
		CommonHtml.printTitleBoxStartContent(out);

		DataTable dataStoreConfig = new DataTable();
		dataStoreConfig.addColumn(new DataColumn("Label"));
		dataStoreConfig.addColumn(new DataColumnFormatted("Value"));
		// The connection details are sorted by key so the rows keep the same order on every load.
		Map<String, String> dataStoreInfo = engine.getConnectionInfo(); 
		String[] keys = dataStoreInfo.keySet().toArray(new String[0]);
		Arrays.sort(keys);
		for ( String key : keys )
		{
			// Calls toString on each value, so a null value in the map would throw here.
			dataStoreConfig.addRow(key, dataStoreInfo.get(key).toString());
		}
		dataStoreConfig.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
		
		CommonHtml.printTitleBoxEnd(out);
		out.flush();
		
		CommonHtml.printTitleBoxStart(out, "Server Properties");
		CommonHtml.printTitleBoxStartContent(out);

		// A path-style value column is used for this table, unlike the formatted columns
		// elsewhere.
		DataTable serverConfig = new DataTable();
		serverConfig.addColumn(new DataColumn("Key"));
		serverConfig.addColumn(new DataColumnPath("Value"));
		
		serverConfig.addRow("project.version.scm", Product.current.getProductVersionScm());
		// The build date is shown to the minute using the formatter's default time zone.
		serverConfig.addRow("project.version.date", new SimpleDateFormat("yyyy-MM-dd HH:mm").format(Product.current.getProductBuildDate()));
		serverConfig.addRow("internal.build.label", Product.current.getProductInternalBuildLabel());
		serverConfig.addRow("project.build.stage", Product.current.getProductStage());
		
		// system property keys are Objects, so the list is built raw
		ArrayList<String> sortedPropertyKeys = new ArrayList(System.getProperties().keySet());
		// Sorted so the system properties appear in alphabetical order after the four product
		// rows.
		Collections.sort(sortedPropertyKeys);
		for ( String key : sortedPropertyKeys )
		{
			serverConfig.addRow(key, System.getProperty(key));
		}
		serverConfig.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
		
		CommonHtml.printTitleBoxEnd(out);
		out.flush();
		
		CommonHtml.printTitleBoxStart(out, "Server Statistics");
		CommonHtml.printTitleBoxStartContent(out);
		printServerStatistics(out);
		CommonHtml.printTitleBoxEnd(out);
		out.flush();
		
		CommonHtml.printTitleBoxStart(out, "VM Information");
		CommonHtml.printTitleBoxStartContent(out);
		// The four rows show raw byte counts from Runtime: max, current total, and free heap, plus
		// the processor count.
		Runtime runtime = Runtime.getRuntime();
		DataTable vmInfo = new DataTable();
		vmInfo.addColumn(new DataColumn("Label"));
		vmInfo.addColumn(new DataColumnFormatted("Value"));
		vmInfo.addRow("Max Memory", runtime.maxMemory());
		vmInfo.addRow("Used Memory", runtime.totalMemory());
		vmInfo.addRow("Free Memory", runtime.freeMemory());
		vmInfo.addRow("Available Processors", runtime.availableProcessors());
		vmInfo.print(out, getEngine(), CollabReusable.getDefaultTextDecorator());
		CommonHtml.printTitleBoxEnd(out);
		out.flush();
	}
	
	/**
	 * Prints one nested box for each of three shared caches, each with queries, hit rate, current
	 * size and maximum.
	 */
	private void printServerStatistics(HtmlWriter out) throws IOException
	{
		CommonHtml.printTitleBoxStart(out, "Diff Cache");
		CommonHtml.printTitleBoxStartContent(out);
		DataTable mxInfo = new DataTable();
		mxInfo.addColumn(new DataColumn("Field"));
		mxInfo.addColumn(new DataColumnFormatted("Value"));
		// All three caches are fetched from the single CodeCollaborator instance, so the figures
		// are server-wide, not per request.
		VersionDiffCache vdc = CodeCollaborator.getInstance().getVersionDiffCache();
		mxInfo.addRow("Total Queries", vdc.getCacheQueries());
		mxInfo.addRow("Hit Rate", vdc.getHitRate());
		// This cache reports its current size through size(), while the other two use getCost().
		mxInfo.addRow("Cached Elements", vdc.size());
		mxInfo.addRow("Max Cached Elements", vdc.getMaxCost());
		mxInfo.print(out, engine, CollabReusable.getDefaultTextDecorator());
		CommonHtml.printTitleBoxEnd(out);

		CommonHtml.printTitleBoxStart(out, "Syntax Cache");
		CommonHtml.printTitleBoxStartContent(out);
		DataTable mxInfo2 = new DataTable();
		mxInfo2.addColumn(new DataColumn("Field"));
		mxInfo2.addColumn(new DataColumnFormatted("Value"));
		SyntaxColoringHtmlCache syntaxCache = CodeCollaborator.getInstance().getSyntaxHighlightCache();
		mxInfo2.addRow("Total Queries", syntaxCache.getCacheRequests());
		mxInfo2.addRow("Hit Rate", syntaxCache.getHitRate());
		mxInfo2.addRow("Cached Elements", syntaxCache.getCost());
		mxInfo2.addRow("Max Cached Elements", syntaxCache.getMaxCost());
		mxInfo2.print(out, engine, CollabReusable.getDefaultTextDecorator());
		CommonHtml.printTitleBoxEnd(out);

		CommonHtml.printTitleBoxStart(out, "Line Ending Cache");
		CommonHtml.printTitleBoxStartContent(out);
		DataTable mxInfo3 = new DataTable();
		mxInfo3.addColumn(new DataColumn("Field"));
		mxInfo3.addColumn(new DataColumnFormatted("Value"));
		ParseLinesCache pcl = CodeCollaborator.getInstance().getParseLinesCache();
		mxInfo3.addRow("Total Queries", pcl.getCacheRequests());
		mxInfo3.addRow("Hit Rate", pcl.getHitRate());
		mxInfo3.addRow("Cached Elements", pcl.getCost());
		mxInfo3.addRow("Max Cached Elements", pcl.getMaxCost());
		mxInfo3.print(out, engine, CollabReusable.getDefaultTextDecorator());
		CommonHtml.printTitleBoxEnd(out);
	}
	
	/**
	 * Reads the "reviewid" request parameter; a missing or unparsable value becomes -1 before the
	 * engine lookup, and callers treat a null result as having no review.
	 */
	private Review getReferringReview()
	{
		int reviewId = NumberUtils.parseInteger(getRequest().getParameter("reviewid"), -1);
		return getEngine().loadEngineObjectById(Review.class, reviewId);
	}
}
