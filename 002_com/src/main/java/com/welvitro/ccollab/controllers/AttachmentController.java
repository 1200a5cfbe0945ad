package com.welvitro.ccollab.controllers;

import com.welvitro.ccollab.webframework.Controller;

/**
 * A controller whose response is a file to save, not a page: the browser is told its file name.
 */
public abstract class AttachmentController extends Controller
{
	/**
	 * @return the name the browser offers to save the file under
	 */
	public abstract String getFilename();

	@Override
	public boolean wantPageWrapper()
	{
		return false;
	}

	@Override
	public void configureResponseHeaders()
	{
		super.configureResponseHeaders();
		getResponse().setHeader("Content-Disposition", "attachment; filename=\"" + getFilename().replace("\"", "") + "\"");
	}
}
