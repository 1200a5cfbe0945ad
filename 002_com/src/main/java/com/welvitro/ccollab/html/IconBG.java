package com.welvitro.ccollab.html;

/**
 * Background an icon is drawn on; each names the CSS class that draws it.
 */
public enum IconBG
{
	YELLOW("IconBgYellow"),
	GREEN("IconBgGreen"),
	TOOLBAR("IconBgToolbar");

	private final String cssClass;

	IconBG(String cssClass)
	{
		this.cssClass = cssClass;
	}

	public String getCssClass()
	{
		return cssClass;
	}
}
