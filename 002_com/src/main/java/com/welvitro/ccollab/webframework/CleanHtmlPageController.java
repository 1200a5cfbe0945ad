package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.Menubar;

/**
 * A clean page that does not print out the Standard wrapper with logo, user info
 * and menu.
 */
public abstract class CleanHtmlPageController extends HtmlPageController
{
	@Override
	public String getPageTitle()
	{
		return "";
	}

	@Override
	public boolean wantStandardWrapper()
	{
		// No standard wrapper is printed, which matches the empty title and the null sub menubar.
		return false;
	}

	@Override
	public Menubar getSubMenubar()
	{
		return null;
	}
}
