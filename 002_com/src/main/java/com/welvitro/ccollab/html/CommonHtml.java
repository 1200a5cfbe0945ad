package com.welvitro.ccollab.html;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.html.TitleBox.Flag;
import com.welvitro.ccollab.webframework.ITitledPage;
import com.welvitro.html.HtmlWriter;

import java.io.IOException;
import java.util.Collections;
import java.util.EnumSet;
import java.util.Map;

import org.owasp.esapi.ESAPI;

/**
 * HTML pieces that the pages of the web interface share: title boxes, note bars, tutorial boxes,
 * page titles and links to the manual.
 */
public final class CommonHtml
{
	/** Kinds of note bar, each drawn by its own CSS class. */
	public enum NotebarVariant
	{
		ERROR("NoteBarError"),
		WARNING("NoteBarWarning"),
		MESSAGE("NoteBarMessage"),
		SYSTEM_MESSAGE("NoteBarSystemMessage");

		private final String cssClass;

		NotebarVariant(String cssClass)
		{
			this.cssClass = cssClass;
		}
	}

	private CommonHtml()
	{
	}

	public static void printDocumentType(HtmlWriter out, DocumentType documentType) throws IOException
	{
		if (documentType.getDeclaration().length() > 0)
		{
			out.println(documentType.getDeclaration());
		}
	}

	public static void printPageTitle(HtmlWriter out, ITitledPage page) throws IOException
	{
		out.print("<h1 class=\"PageTitle\">");
		if (page.getIcon() != null)
		{
			out.print(new Icon(page.getIcon(), CollabReusable.getContextPath()).setBackground(IconBG.YELLOW));
		}
		out.println(page.getPageTitleHtml() + "</h1>");
	}

	/**
	 * Starts a title box showing the given plain-text title; toolbar items may follow, then
	 * printTitleBoxStartContent.
	 */
	public static void printTitleBoxStart(HtmlWriter out, String title) throws IOException
	{
		printTitleBoxStart(out, ESAPI.encoder().encodeForHTML(title), null, Collections.<String, String>emptyMap(),
			EnumSet.noneOf(Flag.class));
	}

	/**
	 * Starts a title box; a null title leaves the title to printTitleBoxStartContent.
	 */
	public static void printTitleBoxStart(HtmlWriter out, String titleHtml, String cssId, Map<String, String> extraStyles,
		EnumSet<Flag> flags) throws IOException
	{
		out.print("<div class=\"TitleBox\"");
		if (cssId != null)
		{
			out.print(" id=\"" + cssId + "\"");
		}
		if (!extraStyles.isEmpty())
		{
			out.print(" style=\"");
			for (Map.Entry<String, String> style : extraStyles.entrySet())
			{
				out.print(style.getKey() + ":" + style.getValue() + ";");
			}
			out.print("\"");
		}
		out.println(">");
		if (titleHtml != null)
		{
			out.println("<div class=\"TitleBoxTitle\">" + titleHtml + "</div>");
		}
		out.println("<div class=\"TitleBoxToolbar\">");
	}

	public static void printTitleBoxToolbarItem(HtmlWriter out, String whyDisabled, IconImage icon, String titlePlainText,
		String tooltip, String href) throws IOException
	{
		printTitleBoxToolbarItem(out, whyDisabled, icon, titlePlainText, tooltip, href, false, null);
	}

	/**
	 * Prints a toolbar link; a disabled item shows why it is disabled instead of linking.
	 */
	public static void printTitleBoxToolbarItem(HtmlWriter out, String whyDisabled, IconImage icon, String titlePlainText,
		String tooltip, String href, boolean inNewWindow, String jsClickHandler) throws IOException
	{
		Icon iconHtml = new Icon(icon, CollabReusable.getContextPath()).setBackground(IconBG.TOOLBAR);
		String title = ESAPI.encoder().encodeForHTML(titlePlainText);
		if (whyDisabled != null)
		{
			out.println("<span class=\"TitleBoxToolbarItem Disabled\" title=\""
				+ ESAPI.encoder().encodeForHTMLAttribute(whyDisabled) + "\">" + iconHtml.getHtml() + title + "</span>");
			return;
		}
		out.print("<a class=\"TitleBoxToolbarItem\" href=\"" + href + "\" title=\""
			+ ESAPI.encoder().encodeForHTMLAttribute(tooltip) + "\"");
		if (inNewWindow)
		{
			out.print(" target=\"_blank\"");
		}
		if (jsClickHandler != null)
		{
			out.print(" onClick=\"" + jsClickHandler + "\"");
		}
		out.println(">" + iconHtml.getHtml() + title + "</a>");
	}

	public static void printTitleBoxStartContent(HtmlWriter out) throws IOException
	{
		printTitleBoxStartContent(out, EnumSet.noneOf(Flag.class), null);
	}

	/**
	 * Ends the toolbar and starts the content; a box that starts contracted hides its content.
	 */
	public static void printTitleBoxStartContent(HtmlWriter out, EnumSet<Flag> flags, String titleHtml) throws IOException
	{
		out.println("</div>");
		if (titleHtml != null)
		{
			out.println("<div class=\"TitleBoxTitle" + (flags.contains(Flag.EXPANDABLE) ? " Expandable" : "") + "\">"
				+ titleHtml + "</div>");
		}
		out.println("<div class=\"TitleBoxContent\"" + (flags.contains(Flag.START_CONTRACTED) ? " style=\"display:none\"" : "")
			+ ">");
	}

	public static void printTitleBoxEnd(HtmlWriter out) throws IOException
	{
		out.println("</div></div>");
	}

	public static void printNoteBarStart(HtmlWriter out, NotebarVariant variant) throws IOException
	{
		out.println("<div class=\"NoteBar " + variant.cssClass + "\">");
	}

	public static void printNoteBarEnd(HtmlWriter out) throws IOException
	{
		out.println("</div>");
	}

	/**
	 * @param closeable whether the reader can close the box
	 */
	public static void printTutorialBoxStart(HtmlWriter out, boolean closeable) throws IOException
	{
		out.println("<div class=\"TutorialBox\">");
		if (closeable)
		{
			out.println("<a class=\"TutorialBoxClose\" href=\"#\" onClick=\"this.parentNode.style.display='none'; return false;\">x</a>");
		}
	}

	public static void printTutorialBoxEnd(HtmlWriter out) throws IOException
	{
		out.println("</div>");
	}

	/**
	 * @return the URL of the manual's page for the given help token
	 */
	public static String getUrlToHelpPage(String helpToken)
	{
		return CollabReusable.getContextPath() + "/help/" + helpToken + ".html";
	}

	public static String getLinkToHelpPage(String helpToken, String linkTextHtml)
	{
		return "<a href=\"" + getUrlToHelpPage(helpToken) + "\" target=\"_blank\">" + linkTextHtml + "</a>";
	}

	/**
	 * @return the request URI without the part before the web application's context path, as a
	 *         public proxy may add it
	 */
	public static String stripPublicPathPart(String requestUri)
	{
		String contextPath = CollabReusable.getContextPath();
		int index = contextPath.length() == 0 ? -1 : requestUri.indexOf(contextPath);
		return index > 0 ? requestUri.substring(index) : requestUri;
	}
}
