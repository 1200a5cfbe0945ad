/*
 * Base for HTML pages whose sub-menubar is the review menubar from getReviewMenubar.
 */
package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.Menubar;
import com.welvitro.ccollab.webframework.HtmlPageController;

public abstract class ReviewPageController extends HtmlPageController {
	@Override
	public Menubar getSubMenubar() {
		return getReviewMenubar();
	}
}
