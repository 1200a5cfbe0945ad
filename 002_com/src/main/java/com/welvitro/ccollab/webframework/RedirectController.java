/*
 * Answers with a redirect and no page body: emitResponse reads the status and the target from two
 * overridable methods, so a subclass can change either one alone.
 */
package com.welvitro.ccollab.webframework;

import java.io.IOException;

import javax.servlet.http.HttpServletResponse;

/**
 * Answers a request by sending the browser to another URL (a temporary redirect).
 */
public class RedirectController extends Controller
{
	private final String url;

	public RedirectController(String url)
	{
		this.url = url;
	}

	/**
	 * The url stays null, so a subclass using this must override getRedirectUrl to give the
	 * Location header a target.
	 */
	protected RedirectController()
	{
		this(null);
	}

	protected String getRedirectUrl()
	{
		return url;
	}

	protected int getRedirectStatus()
	{
		return HttpServletResponse.SC_MOVED_TEMPORARILY;
	}

	@Override
	public boolean wantPageWrapper()
	{
		return false;
	}

	@Override
	public void emitResponse() throws IOException
	{
		getResponse().setStatus(getRedirectStatus());
		getResponse().setHeader("Location", getRedirectUrl());
	}
}
