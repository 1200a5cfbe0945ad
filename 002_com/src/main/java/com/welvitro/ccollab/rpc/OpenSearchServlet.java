/*
 * Serves an OpenSearch description document so a browser can add the product's search as a search
 * engine. doGet writes the XML in one pass with XmlWriter and builds every URL from the configured
 * external web root; writeUrl emits the repeated Url elements. printElementEnd takes no element
 * name, so ends pair with starts by nesting, and the starts and ends must stay balanced.
 */
package com.welvitro.ccollab.rpc;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.io.XmlWriter;
import com.welvitro.util.PathUtils;

import java.io.IOException;

import javax.servlet.ServletException;
import javax.servlet.http.HttpServlet;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * This servlet is basically a meta-servlet.  Its sole job is to generate a browser
 * search description xml file.
 */
public class OpenSearchServlet extends HttpServlet
{

	private static final long	serialVersionUID	= 1L;

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
  	Engine engine = CollabReusable.getEngine(req);
	  SystemGlobals systemGlobals = engine.getSystemGlobals();
    // Base for every URL in the document, including the search template, the self link and the
    // icon.
    String webroot = systemGlobals.getUrlExternal(true);
    
		// Not cached, so changes to the external URL or the product name show up on the next
		// fetch.
		ServletUtils.setNoCache(resp);
    resp.setContentType("application/opensearchdescription+xml");
    resp.setCharacterEncoding("UTF-8");
    
    final XmlWriter writer = new XmlWriter(resp.getOutputStream());
    writer.printDocumentStart();
    //Write out the root element.
    writer.printElementStart("OpenSearchDescription");
    writer.printAttribute("xmlns", "http://a9.com/-/spec/opensearch/1.1/");
    writer.printElementWhole("ShortName", Product.current.getProductName());
    writer.printElementWhole("Description", "Search " + Product.current.getProductName() + " for Reviews, changelists,"
        + " files, " + systemGlobals.getDefectsLabelPlural() + ", or comments.  "
        + "Enter a Review ID to go directly to that Review.");
    
    // The {searchTerms} placeholder is written literally; the client replaces it with the typed
    // query, which goes to the SuperSearch page.
    writeUrl(writer, PathUtils.joinPaths(webroot, "go?page=SuperSearch&superSearchField={searchTerms}", '/'),
        "text/html", "results");
    // rel self points back at this document's own public address.
    writeUrl(writer, PathUtils.joinPaths(webroot, "opensearch.xml", '/'),
        "application/opensearchdescription+xml", "self");
    writer.printElementWhole("Tags", "review collaborator reviewer codereviewer");
    writer.printElementWhole("LongName", Product.current.getProductName() + " Review Search");
    writer.printElementStart("Image");
    writer.printAttribute("type", "image/x-icon");
    // The 16 by 16 size describes the favorites icon whose URL becomes the element's content.
    writer.printAttribute("height", 16);
    writer.printAttribute("width", 16);
    writer.printContent(PathUtils.joinPaths(webroot, Product.getFeatures().getFavoritesIconPath(), '/'));
    //Close img
    writer.printElementEnd();
    
    // Example query that a client can show or run as a test search, using review as the terms.
    writer.printElementStart("Query");
    writer.printAttribute("role", "example");
    writer.printAttribute("searchTerms", "review");
    writer.printElementEnd();
    
    //Finish the document.
    writer.printElementEnd();
    // Flushes the output but leaves the stream open.
    writer.flush();
	}
	
	/**
	 * Just a quick wrapper to write an URL without any parameters.
	 */
	private void writeUrl(XmlWriter writer, String template, String type, String rel) throws IOException
	{
    // Writes a Url element that has only the template, type and rel attributes and no content.
    writer.printElementStart("Url");
    writer.printAttribute("template", template);
    writer.printAttribute("type", type);
    writer.printAttribute("rel", rel);
    writer.printElementEnd();
	}
	
}
