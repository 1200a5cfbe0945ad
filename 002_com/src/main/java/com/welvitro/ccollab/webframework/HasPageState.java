/*
 * Gives a controller or component one PageState through which it reaches the request, response,
 * session and state variables. Every method forwards to the current pageState field, so all
 * results come from whichever state was set last.
 */
package com.welvitro.ccollab.webframework;

import com.welvitro.html.form.Form;

import java.util.Map;

import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

/**
 * Base of the objects that take part in a page request. A controller and its components share one
 * {@link PageState}: the controller hands its own to each component.
 */
public abstract class HasPageState
{
	/**
	 * Each object starts with a PageState of its own; once setPageState replaces it, all later
	 * calls go to the new state instead.
	 */
	private PageState pageState = new PageState();

	public PageState getPageState()
	{
		return pageState;
	}

	public void setPageState(PageState pageState)
	{
		// No null check is made here, so a null makes every forwarding method throw
		// NullPointerException.
		this.pageState = pageState;
	}

	public final Map<String, String> getStateVariables()
	{
		return pageState.getStateVariables();
	}

	protected final String registerPageState(String name, String defaultValue)
	{
		return pageState.registerPageState(name, defaultValue);
	}

	protected final int registerPageStateInteger(String name, int defaultValue)
	{
		return pageState.registerPageStateInteger(name, defaultValue);
	}

	protected final void registerPageStateForm(Form form)
	{
		pageState.registerPageStateForm(form);
	}

	public final void overridePageState(String name, String value)
	{
		pageState.overridePageState(name, value);
	}

	public final void overridePageStateInteger(String name, Integer value)
	{
		pageState.overridePageStateInteger(name, value);
	}

	public final HttpServletRequest getRequest()
	{
		return pageState.getRequest();
	}

	public final HttpServletResponse getResponse()
	{
		return pageState.getResponse();
	}

	public final HttpSession getHttpSession()
	{
		return pageState.getHttpSession();
	}
}
