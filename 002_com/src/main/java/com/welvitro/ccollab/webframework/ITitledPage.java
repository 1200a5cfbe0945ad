package com.welvitro.ccollab.webframework;

import com.welvitro.ccollab.html.IconImage;

/**
 * A page with a title and an icon at its top.
 */
public interface ITitledPage
{
	String getPageTitle();

	/**
	 * @return the title, encoded as HTML
	 */
	String getPageTitleHtml();

	/**
	 * @return the page's icon, or null
	 */
	IconImage getIcon();
}
