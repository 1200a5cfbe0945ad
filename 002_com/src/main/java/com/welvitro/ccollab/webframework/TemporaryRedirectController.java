package com.welvitro.ccollab.webframework;

import java.net.URI;

/**
 * A page that has moved for now: its requests are sent on with a temporary redirect.
 */
public abstract class TemporaryRedirectController extends RedirectController
{
	protected abstract URI getRedirect();

	@Override
	protected String getRedirectUrl()
	{
		return getRedirect().toString();
	}
}
