/*
 * An img tag for an icon of the web interface, taken from the i folder under the context path; the
 * setters return the icon so calls can be chained before getHtml or emit writes it.
 */
package com.welvitro.ccollab.html;

import com.welvitro.html.HtmlWriter;
import com.welvitro.html.IHtmlObject;

import java.io.IOException;

/**
 * An icon image of the web interface, served from the "i" folder of the web application.
 */
public class Icon implements IHtmlObject
{
	private final IconImage image;
	private final String contextPath;
	private IconBG background;
	/**
	 * Goes into both title and alt exactly as given, so it must already be HTML-encoded; empty by
	 * default.
	 */
	private String encodedTitle = "";
	private final StringBuilder cssClasses = new StringBuilder("Icon");

	public Icon(IconImage image, String contextPath)
	{
		this.image = image;
		this.contextPath = contextPath;
	}

	public Icon setBackground(IconBG background)
	{
		this.background = background;
		return this;
	}

	/**
	 * @param encodedTitle the tooltip, already encoded as HTML
	 */
	public Icon setEncodedTitle(String encodedTitle)
	{
		this.encodedTitle = encodedTitle;
		return this;
	}

	public Icon addCssClass(String cssClass)
	{
		cssClasses.append(' ').append(cssClass);
		return this;
	}

	public String getHtml()
	{
		// A background's CSS class comes last: after addCssClass("Big") the class reads "Icon Big"
		// followed by the background's class.
		String css = background == null ? cssClasses.toString() : cssClasses + " " + background.getCssClass();
		// With context path "/app" and an image named "group", the source is "/app/i/group.png".
		return "<img src=\"" + contextPath + "/i/" + image.getName() + ".png\" class=\"" + css + "\" title=\""
			+ encodedTitle + "\" alt=\"" + encodedTitle + "\">";
	}

	@Override
	public void emit(HtmlWriter out) throws IOException
	{
		out.print(getHtml());
	}
}
