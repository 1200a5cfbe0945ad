/*
 * Serves an HTML diagnostics page to administrators only. It lists every standard diagnostic as a
 * link and, when the request names one through the diagnostic parameter, runs it first and prints
 * its results above the list. service checks permission, writes the page head, initialises the
 * request context, runs the chosen diagnostics through HtmlWritingDiagnosticRunner and then writes
 * the links. Diagnostics report back through registerDiagnosticCompletion, which appends one timed
 * table row per report. A finally block closes the response stream and the session on every path,
 * including refusal.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.diagnostics.DiagnosticUtils;
import com.welvitro.ccollab.diagnostics.IDiagnostic;
import com.welvitro.ccollab.diagnostics.IDiagnosticRunner;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.util.SmartBearUtils;
import com.welvitro.util.Strings;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.util.List;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.StopWatch;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.owasp.esapi.ESAPI;

public class DiagnosticsServlet extends HttpServlet
{
	private static final long serialVersionUID = -4376501292072974980L;

	public void init() throws ServletException
	{
	}

	public void destroy()
	{
	}

	@Override
	protected void service( HttpServletRequest request, HttpServletResponse response ) throws ServletException, IOException
	{
		// Content type and no-cache headers are set before the stream is fetched or anything is
		// written.
		response.setContentType( "text/html" );
		ServletUtils.setNoCache( response );

		OutputStream rawOut = response.getOutputStream();
		try
		{
			HtmlWriter out = new HtmlWriter( new OutputStreamWriter( rawOut ), Browser.fromRequest( request ) );

			// Requests with no current user, or a non-administrator, get a 403 and no page; the
			// finally block still runs.
			User user = CollabReusable.getCurrentUser();
			if ( user == null || !user.isAdministrator() )
			{
				response.sendError( HttpServletResponse.SC_FORBIDDEN, "No permission!" );
				return;
			}

			String productName = Product.current.getProductName();
			List<IDiagnostic> diagnostics = getAllDiagnostics();

			// Product name and version are HTML-encoded once and reused for both the title and the
			// heading.
			String htmlPageTitle = "Diagnostic Utility for " + ESAPI.encoder().encodeForHTML( productName + " v" + Product.current.getProductVersion() );

			out.println( "<html>" );
			out.println( "<head>" );
			out.println( "<link href='" + Product.getFeatures().getFavoritesIconPath() + "' type='image/x-icon' rel='SHORTCUT ICON'>" );
			out.println( "<title>" + htmlPageTitle + "</title>" );
			out.println( "<style type=\"text/css\">" );
			out.println( "@import url(" + getCacheableExternalDocUrl("css/styles.css") + ");" );
			out.println( "BODY { margin: 10px; }" );
			out.println( "LI { margin-top: 1ex; margin-bottom: 1ex; }" );
			out.println( "</style>" );
			out.println( "<script type=\"text/javascript\" src=\"" + getCacheableExternalDocUrl("ext/adapter/ext/ext-base.js") + "\"></script>" );
			out.println( "<script type=\"text/javascript\" src=\"" + getCacheableExternalDocUrl("ext/ext-all.js") + "\"></script>" );
			out.println( "<script type=\"text/javascript\" src=\"" + getCacheableExternalDocUrl("script/jsutil.js") + "\"></script>" );
			out.println( "</head><body id=\"body\">" );
			out.println( "<h1>" + htmlPageTitle + "</h1>" );
			out.println( "<p>Diagnostics are broken into parts.  Warning: Some of these diagnostics take a long time to complete.  Please be patient.</p>" );

			// Runs after the permission check and page head; the engine handed to the runner on
			// the next line is taken from the request afterwards.
			CollabReusable.init( request );

			// Runs before the link list is written, so results appear at the top of the page.
			runCurrentDiagnostic( request, diagnostics, new HtmlWritingDiagnosticRunner( CollabReusable.getEngine( request ), out ) );

			out.println( "<h2>Diagnostics</h2><ul>" );

			out.println( "<li><a href=\"?diagnostic=all\"><b>RUN ALL DIAGNOSTICS</b></a><br>Runs all of the individual diagnostics listed below.</li>" );
			for ( IDiagnostic diagnostic : diagnostics )
			{
				String htmlTitle = ESAPI.encoder().encodeForHTML( diagnostic.getTitle() );
				String htmlDescription = ESAPI.encoder().encodeForHTML( diagnostic.getDescription() );
				// The link token is derived from the title, the same way runCurrentDiagnostic
				// matches it on the next request.
				String htmlLink = "<a href=\"?diagnostic=" + getTokenForDiagnostic(diagnostic) + "\">" + htmlTitle + "</a>";

				out.println( "<li><b>" + htmlLink + "</b><br>" + htmlDescription + "</li>" );
			}

			out.println( "</ul>" );

			out.println( "<hr>" );
			out.println( "<p>Example Vendor</p>" );
			out.println( "</body></html>" );
			out.flush();
		}
		finally
		{
			try
			{
				// Close failures are ignored so the session is still closed below.
				rawOut.close();
			}
			catch ( IOException e )
			{
			}

			// Runs on every exit, including the forbidden return and thrown exceptions.
			CollabReusable.closeSession(true);
		}
	}

	private void runCurrentDiagnostic( HttpServletRequest request,
	                                   List<IDiagnostic> diagnostics,
                                       HtmlWritingDiagnosticRunner runner ) throws IOException
	{
		String diag = request.getParameter( "diagnostic" );
		// With no parameter or a blank one, only the list is shown.
		if ( StringUtils.isBlank( diag ) )
			return;

        if ( "all".equals( diag ) )
        {
            runner.runDiagnostics( diagnostics.toArray( new IDiagnostic[diagnostics.size()] ) );
            return;
        }

		// Runs only the first diagnostic whose title-derived token matches; an unknown token runs
		// nothing, and when two titles map to the same token, only the first is reachable.
		for ( IDiagnostic d : diagnostics )
		{
			if ( getTokenForDiagnostic(d).equals( diag ) )
			{
				runner.runDiagnostics( new IDiagnostic[] { d } );
				break;
			}
		}
	}

	private static String getCacheableExternalDocUrl( String relativePath )
	{
		// Appends the product build as a query string, e.g. "css/styles.css?" followed by the
		// build, so the URL changes with each build and browsers fetch fresh copies then.
		return relativePath + "?" + Product.current.getProductBuild();
	}

	private static List<IDiagnostic> getAllDiagnostics()
	{
		return DiagnosticUtils.getStandardDiagnostics();
	}

	private static String getTokenForDiagnostic(IDiagnostic d)
	{
		return Strings.toJavaIdentifier( d.getTitle() );
	}

	/**
	 * Writes results as rows of one HTML table and times each report with a single StopWatch. The
	 * watch restarts before each diagnostic and after each report, so a diagnostic that reports
	 * several times gets one row per report, each timed from the previous mark.
	 */
	private static class HtmlWritingDiagnosticRunner implements IDiagnosticRunner
	{
		private HtmlWriter out;
		private Engine engine;
		private StopWatch timer = new StopWatch();


		public HtmlWritingDiagnosticRunner( Engine engine, HtmlWriter out )
		{
			this.engine = engine;
			this.out = out;
		}

		public Engine getEngine()
		{
			return engine;
		}

		public void runDiagnostics( IDiagnostic[] diagnostics ) throws IOException
		{
			out.println( "<table class=\"DataTable\" cellspacing=0 cellpadding=0>" );

			for ( IDiagnostic diagnostic : diagnostics )
			{
				out.print( "<tr><td colspan=4><h2>" );

				out.printEncodedHtml( diagnostic.getTitle() );

				out.println( "</h2></td></tr>" );
				out.println( "<tr><th>Result</th><th>Test</th><th>Time</th><th>Comment</th></tr>" );

				timer.reset();
				timer.start();

				// Progress reports are discarded; results arrive through
				// registerDiagnosticCompletion calls made back on this runner.
				diagnostic.run( this, new NullProgressMonitor() );
			}

			out.println( "</table>" );
		}

		public void registerDiagnosticCompletion( String title, Result result, String comment )
		{
			try
			{
				// Stopped before reading, so the printed time covers only the span since the last
				// restart.
				timer.stop();
				out.print( "<tr><td nowrap>" );
				if ( result == Result.SUCCESS )
				{
					out.print( "<span style=\"color: #080; font-weight: bold;\">Success</span>" );
				}
				else
				{
					// Any other result is shown in red by its string form.
					out.print( "<span style=\"color: #900; font-weight: bold;\">" + result + "</span>" );
				}
				out.print( "</td><td>" );

				out.printEncodedHtml( title );

				out.print( "</td><td nowrap>" );
				out.print( SmartBearUtils.getRoundedDurationString( timer.getTime(), true ) );
				out.print( "</td><td>" );
				// A blank comment cell gets a non-breaking space so the table keeps its layout.
				if ( StringUtils.isNotBlank(comment) )
					out.print( CollabReusable.getFormattedHtml( comment ) );
				else
					out.print( "&nbsp;" );
				out.println( "</td></tr>" );
				// Flushing after each row lets the browser show results while slow diagnostics are
				// still running.
				out.flush();

				timer.reset();
				timer.start();
			}
			catch ( IOException e )
			{
				// ignore
				timer.reset();
				// Restarted even when the write fails, so later rows are still timed from this
				// point.
				timer.start();
			}
		}
	}
}
