package com.welvitro.ccollab.webframework;

import java.net.URI;

import javax.servlet.http.HttpServletResponse;

/**
 * A page that has moved for good: its requests are sent on with a permanent redirect.
 */
public abstract class PermanentRedirectController extends RedirectController
{
	protected abstract URI getRedirect();

	@Override
	protected String getRedirectUrl()
	{
		return getRedirect().toString();
	}

	@Override
	protected int getRedirectStatus()
	{
		return HttpServletResponse.SC_MOVED_PERMANENTLY;
	}
}
