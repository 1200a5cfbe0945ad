package com.welvitro.ccollab.webframework;

import com.google.common.base.Joiner;
import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CollabException;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.cache.ServletStateManager;
import com.welvitro.ccollab.controllers.AdminStarter;
import com.welvitro.ccollab.controllers.Logout;
import com.welvitro.ccollab.controllers.SystemDump;
import com.welvitro.ccollab.database.DatabaseManager;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.html.CommonHtml;
import com.welvitro.ccollab.html.IconImage;
import com.welvitro.html.HtmlWriter;
import com.welvitro.html.form.Form;
import com.welvitro.util.Strings;
import com.welvitro.util.TimingLogger;

import java.io.IOException;
import java.net.URI;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.servlet.http.Cookie;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A page controller.
 * <p>
 * The fields should usually be set from the request automatically, and values
 * should typically be rendered to the response via the methods on this.
 * 
 *
 */
public abstract class Controller extends FormContainer
{
	/** The HttpSession.setAttribute name for holding the current user's ID  */
	public static final String SESSION_USER_ID_ATTRIBUTE = "userid";

	/**
	 * The old user id cookie name.  
	 */
	private static final String USER_ID_COOKIE_NAME = "ccollab-user-id";
	
	private static final Log LOG = LogFactory.getLog(Controller.class);

	/**
	 * Provides access to server or database properties & configurations
	 */
	protected static final CollabConfig serverProperties = CollabConfig.instance;

	/**
	 * The emitResponse method, rendering most of the content.
	 */ 
	public abstract void emitResponse() throws IOException, CollabException;
	
	/**
	 * Method for allowing page controllers to overriding the response headers. 
	 */
	public void configureResponseHeaders() { };
	
	public IconImage getIcon()
	{
		return null;
	}

	public boolean requiresLogin()
	{
		return true; // assume the default that most applications would like
	}

	public boolean isUserActivityUpdatedOnLoad()
	{
		return true;
	}
	
	public boolean wantPageWrapper()
	{
		return true;
	}
	
	public String getMimeType()
	{
		return "text/html";
	}

	/**
	 * @return The Review associated with this page, if any. By default, any
	 *         controller that manages (is associated with) a Review should
	 *         override this function and "register" the Review that it is
	 *         associated with. This allows genericized methods such as logging
	 *         a Review's activity when a User views the review, or cleaning up
	 *         when necessary.
	 */
	public Review getAssociatedReview()
	{
		return null;
	}

	public Log getLog()
	{
		return LOG;
	}

	/**
	 * Called many times per request: in doInit, doPageLoad, setPageContext and the message
	 * getters. Overrides must return the same instances each time, or later calls see components
	 * without page state, engine or user.
	 */
	protected Set<? extends Component> getComponents()
	{
		return Collections.emptySet();
	}

	@Override
	public List<Form> getForms()
	{
		// The list from super.getForms() is copied, so adding the components' forms never modifies
		// it.
		List<Form> forms = new ArrayList<Form>(super.getForms());
		for (Component component : getComponents())
		{
			forms.addAll(component.getForms());
		}
		return forms;
	}
	
	/**
	 * This override of the standard implementation checks components
	 * @see com.welvitro.ccollab.webframework.FormContainer#getEncodedMessages()
	 */
	@Override
	public Set<String> getEncodedMessages()
	{
		// LinkedHashSet keeps the page's own entries first, then each component's in iteration
		// order, and drops duplicates.
		Set<String> encodedMessages = new LinkedHashSet<String>(super.getEncodedMessages());
		for (Component component : getComponents())
		{
			encodedMessages.addAll(component.getEncodedMessages());
		}
		return encodedMessages;
	}
	
	@Override
	public Set<String> getEncodedWarnings()
	{
		Set<String> encodedWarnings = new LinkedHashSet<String>(super.getEncodedWarnings());
		for (Component component : getComponents())
		{
			encodedWarnings.addAll(component.getEncodedWarnings());
		}
		return encodedWarnings;
	}

	@Override
	public Set<String> getEncodedErrors()
	{
		Set<String> encodedErrors = new LinkedHashSet<String>(super.getEncodedErrors());
		for (Component component : getComponents())
		{
			encodedErrors.addAll(component.getEncodedErrors());
		}
		return encodedErrors;
	}

	@Override
	public void doInit() throws CollabException
	{
		super.doInit();
		Set<? extends Component> components = getComponents();
		List<String> componentNames = new ArrayList<String>(components.size());
		for (Component component : components)
		{
			String componentName = component.getName();
			// Each component is initialized before its fingerprint is read. The default
			// fingerprint is a new GUID on every call.
			component.doInit();
			// The key is, for example, "Versions_fingerPrint".
			registerPageState(componentName + Component.FINGER_PRINT_PARAM_SUFFIX, component.getFingerPrint());
			componentNames.add(componentName);
		}
		// With no components the existing "component" value is left alone. Otherwise it is
		// replaced, for example with "Versions,Diagram".
		if (!components.isEmpty())
		{
			overridePageState(Component.NAME_PARAM, Joiner.on(',').join(componentNames));
		}
	}

	@Override
	public Controller doPageLoad(boolean fillFormSuccessful) throws CollabException
	{
		Controller redirect = null;
		// The first component that returns a redirect wins, and the remaining components are not
		// loaded. A CollabException becomes a page error, and the loop continues.
		for (Component component : getComponents())
		{
			try
			{
				redirect = component.doPageLoad(fillFormSuccessful);
			}
			catch (CollabException e)
			{
				appendError(e);
			}
			if (redirect != null)
			{
				break;
			}
		}
		return redirect;
	}
	
	/**
	 * Sets up the page context from the HTTP request. If the request is
	 * authenticated, the current user is looked up and checked for being
	 * active and still logged in; a logout controller is returned otherwise.
	 * Old style user id cookies are cleared.
	 *
	 * @return the controller to render: this, or a redirect
	 */
	public final Controller setPageContext(Engine engine,
			HttpServletRequest request, HttpServletResponse response,
			HttpSession session)
	{
		// The engine and HTTP context are set first, because the later steps read the engine, the
		// request and the response.
		setEngine(engine);
		getPageState().setHttpContext(request, response, session);
		servletBaseUrl = request.getRequestURL();
		contextUrl = request.getContextPath();
		if (LOG.isDebugEnabled())
		{
			LOG.debug("setPageContext: requesting=" + servletBaseUrl);
		}

		// Runs on every request, whether or not the user is logged in.
		clearOldStyleCookies(request, response);

		if (AuthTicketFilter.RequestAuthenticator.isLoggedIn(request))
		{
			// userCurrent is set only for authenticated requests. Otherwise the components below
			// receive a null user.
			userCurrent = CollabReusable.getCurrentUser();
			if (LOG.isDebugEnabled())
			{
				LOG.debug("setPageContext: requiresLogin=" + requiresLogin() + "; current user=" + userCurrent);
			}
			// The disabled-account check comes before the logged-off check, so a disabled user
			// gets the disabled error, not the logged-out warning.
			Controller redirect = getLogoutIfInactive(userCurrent);
			if (redirect != null)
			{
				return redirect;
			}
			redirect = getLogoutPageIfAlreadyLoggedOff(userCurrent);
			if (redirect != null)
			{
				return redirect;
			}
			// Activity is recorded only after both checks pass.
			if (isUserActivityUpdatedOnLoad())
			{
				Workflow.registerUserActivity(userCurrent, getAssociatedReview(), getClass().getName());
			}
		}
		// Components get the page state, engine and user before the forms are regenerated and
		// before doPageLoad.
		for (Component c : getComponents())
		{
			c.setPageState(getPageState());
			c.setEngine(engine);
			c.setCurrentUser(userCurrent);
		}

		boolean fillFormSuccessful = formsRegenerate(true);
		Controller redirect = null;
		try
		{
			redirect = doPageLoad(fillFormSuccessful);
		}
		catch (CollabException e)
		{
			// A CollabException here becomes a page error, and this controller still renders.
			appendError(e);
		}
		if (redirect != null)
		{
			// The errors and messages of the page and of every component are copied to the
			// redirect, and the engine is saved, because this controller will not render.
			forwardErrorsAndMessages(redirect);
			for (Component component : getComponents())
			{
				component.forwardErrorsAndMessages(redirect);
			}
			engine.saveAll();
			return redirect;
		}
		return this;
	}

	/**
	 * If the old style userid-id cookie exists, this will end up deleting it by
	 * adding the header, "Set-Cookie",
	 * 
	 * @param request
	 *            The request we are responding to.
	 * @param response
	 *            The response
	 */
	private void clearOldStyleCookies(HttpServletRequest request,
			HttpServletResponse response)
	{
		// Clean out any old Cookies that got left around. We changed to using session
		// so clear any old cookies
		Cookie[] cookies = request.getCookies();
		if (cookies != null)
		{
			for (Cookie cookie : cookies)
			{
				if (USER_ID_COOKIE_NAME.equals(cookie.getName()))
				{
					// An empty value with max age 0 tells the browser to drop the cookie.
					cookie.setValue("");
					cookie.setMaxAge(0);
					response.addCookie(cookie);
					// Also expire the cookie through an explicit header.
					{
						// A second expiry via a header dated in the past.
						getResponse().addHeader(
								"Set-Cookie",
								USER_ID_COOKIE_NAME
										+ "=\"\"; Expires=Thu, 01-Jan-1970 00:00:10 GMT; Path=");
					}
				}
			}
		} // if (cookies != null)
	}

	protected void emitPageVariableForm(HtmlWriter out) throws IOException
	{
		Form registeredVariablesForm = new Form();
		registeredVariablesForm.setName("pageVariables");
		registeredVariablesForm.printFormStart(this, out);
		registeredVariablesForm.printFormEnd(this, out);
	}
	
	/**
	 * Sets the page context for a sub page of this page. The system uses this
	 * method to forward page registrations to a page's subpage(s).
	 * 
	 * @param subPage
	 *            The sub page to forward all the current page context to.
	 * @return The result of the sub page's setPageContext.
	 */
	public final Controller forwardPageContext(Controller subPage)
	{
		// Passes this page's engine, request, response and session. The result may be a redirect
		// rather than subPage.
		return subPage.setPageContext(engine, getRequest(), getResponse(), getHttpSession());
	}

	/**
	 * @return The name of this page.
	 */
	public final String getName()
	{
		return getName(getClass());
	}

	/**
	 * @param controllerClass
	 *            the controller class to get the name of.
	 * @return The name of the controller class
	 */
	public final static String getName(Class<? extends Controller> controllerClass)
	{
		// For example, "com.welvitro.ccollab.controllers.Logout" gives "Logout". A name with no
		// dot is returned whole, and a nested class keeps its "$".
		String fullName = controllerClass.getName();
		int lastDot = fullName.lastIndexOf('.');
		if (lastDot >= 0)
		{
			return fullName.substring(lastDot+1);
		}
		else
		{
			return fullName;
		}
	}

	/**
	 * @return the user currently logged in on this page, or null
	 */
	public final User getCurrentUser()
	{
		return userCurrent;
	}

	/**
	 * Instantiates a new page controller from its class object.
	 * 
	 * @param controllerClass
	 *            the controller class to get.
	 * @return The controller object for the class passed in, or null if it
	 *         cannot be instantiated.
	 */
	public static Controller loadByClass(Class<?> controllerClass)
	{
		Controller controller;
		try
		{
			// Any failure returns null without logging. This covers a missing public no-arg
			// constructor and a class that is not a Controller.
			controller = (Controller) controllerClass.getConstructor().newInstance();
		}
		catch (Exception e)
		{
			return null;
		}
		return controller;
	}

	/** Resolves the given servlet path against the URL of the current request. */
	public String getAbsoluteUrl(String servletPath)
	{
		if (servletBaseUrl == null) return null;
		return URI.create(servletBaseUrl.toString()).resolve(servletPath).toASCIIString();
	}
		
	/**
	 * @return The URL to this HTTP servlet (page)
	 */
	public final String getUrlToSelf()
	{
		return getUrlToSelf(null);
	}

	/**
	 * @param overrides page state values to replace in the URL, or null
	 * @return The URL to this page with its page state, for example "go?page=Admin&tab=2"
	 */
	public final String getUrlToSelf(Map<String, String> overrides)
	{
		Map<String, String> state = new LinkedHashMap<String, String>(getStateVariables());
		if (overrides != null)
		{
			state.putAll(overrides);
		}
		StringBuilder url = new StringBuilder(servletBaseUrl == null ? "go" : servletBaseUrl.toString());
		char separator = '?';
		for (Map.Entry<String, String> entry : state.entrySet())
		{
			if (entry.getValue() != null)
			{
				url.append(separator).append(Strings.urlEncode(entry.getKey())).append('=').append(Strings.urlEncode(entry.getValue()));
				separator = '&';
			}
		}
		return url.toString();
	}
	
	public final String getContextUrl(String page)
	{
		// Requires setPageContext first, because a null contextUrl throws NullPointerException.
		// For example, "" gives "/page" and "/collaborator" gives "/collaborator/page".
		if (contextUrl.endsWith("/"))
		{
			return contextUrl + page;
		}
		else
		{
			return contextUrl + "/" + page;
		}
	}

	/**
	 * getName() gives the subclass's simple name even here, because getClass reports the runtime
	 * class.
	 */
	public Controller()
	{
		// set in pageState so that it gets echoed in all forms and URLs
		overridePageState("page", getName());
	}

	/**
	 * Logs a user off.
	 */
	protected void logout()
	{
		if (LOG.isDebugEnabled())
		{
			LOG.debug("logout(" + userCurrent + ")");
		}
		// The user is stamped with the logging-out page and saved before the session is ended.
		if (userCurrent != null)
		{
			userCurrent.setLastLogout(getClass().getName());
			userCurrent.save(true);
			userCurrent = null;
		}
		try
		{
			// The session may already be invalidated. That IllegalStateException is expected and
			// ignored.
			AuthTicketFilter.RequestAuthenticator.logout(getHttpSession());
		}
		catch (IllegalStateException ise)
		{
			LOG.debug("Session was already invalidated.");
		}
	}

	/**
	 * Perform all controller initialization that requires an authenticated
	 * user.  This method should be called after setPageContext and before using 
	 * any controller resources.  Returns a redirect controller if initialization
	 * fails due to account disablement or an unsupported configuration.
	 * 
	 * @param user the authenticated user
	 * @return redirect controller on failure, else null
	 */
	public Controller login(User user)
	{
		TimingLogger timing = new TimingLogger(LOG, "Controller.login took {0}.", 1000L /* milliseconds */);
		timing.start();
		// timing.stop() runs in finally, so every return path is timed.
		try
		{
			if (LOG.isDebugEnabled())
			{
				LOG.debug("login(id=" + (user == null ? Integer.valueOf(-1) : user.getId()) + ")");
			}
			if (user == null)
			{
				return new Logout();
			}
			
			Controller redirect;
			redirect = getLogoutIfInactive(user);
			if (redirect != null)
			{
				return redirect;
			}
			// Registered only after the inactive check passes.
			ServletStateManager.INSTANCE.registerLoginAuthenticated();
			// Both checks run for every user. Non-administrators are sent to Logout on the first
			// failure, with the database error taking precedence. Administrators get both as
			// errors and continue.
			String unsupportedDatabaseError = getUnsupportedDatabaseError(user);
			String unsupportedAuthError = getUnsupportedAuthenticationError();
			if (!user.isSystemAdministrator())
			{
				if (unsupportedDatabaseError != null)
				{
					redirect = new Logout();
					redirect.appendError(unsupportedDatabaseError);
					redirect.userCurrent = user;		// make notification correct
					return redirect;
				}
				else if (unsupportedAuthError != null)
				{
					redirect = new Logout();
					redirect.appendError(unsupportedAuthError);
					redirect.userCurrent = user;		// make notification correct
					return redirect;
				}
			}
			else
			{
				// Sysadmin has the option to keep running to configure the needed changes.
				if (unsupportedDatabaseError != null)
				{
					appendError(unsupportedDatabaseError);
				}
				if (unsupportedAuthError != null)
				{
					appendError(unsupportedAuthError);
				}
			}
			
			// No braces, so only the next statement is conditional.
			if (isUserActivityUpdatedOnLoad())
				user.updateLastActivity(true, getClass().getName());
			
			// if we're the dump page or the admin starter page then don't redirect
			if (this instanceof SystemDump || this instanceof AdminStarter)
				return null;
	
			// This tests userCurrent, not the user argument. When userCurrent is null, no
			// AdminStarter redirect happens.
			if (userCurrent != null && AdminStarter.showAdminStarter(userCurrent))
				return new AdminStarter();
	
			return null;			
		}
		finally
		{
			timing.stop();
		}
		
	}

	/**
	 * Generate an error string describing what's wrong with the current database
	 * configuration, or null, if everything is fine
	 */
	private static String getUnsupportedDatabaseError(User user)
	{
		// The message is HTML, with line breaks and a help link.
		String dbName = DatabaseManager.getDatabaseType().getDbName();

		List<String> supportedDatabaseTokens = Product.getFeatures().getSupportedDatabaseTokens();

		if (!supportedDatabaseTokens.contains(dbName))
		{
			StringBuilder unsupportedDatabaseMessage = new StringBuilder()
					.append(dbName)
					.append(" is not supported by ")
					.append(Product.current.getProductName())
					.append("<br>\n")
					.append(user.isSystemAdministrator() ? "You" : "The administrator")
					.append(" must ")
					.append(CommonHtml.getLinkToHelpPage("server-backup", "configure"))
					.append(" one of the following databases:");
			for (String supportedDbName : supportedDatabaseTokens)
			{
				unsupportedDatabaseMessage.append("<br>\n").append(supportedDbName);
			}
			return unsupportedDatabaseMessage.toString();
		}
		else
		{
			return null;
		}
	}
	
	/**
	* Generate an error string describing what's wrong with the current authentication
	* configuration, or null, if everything is fine
	*/
	private static String getUnsupportedAuthenticationError()
	{
		// The error appears only when the product lacks external authentication and the server is
		// not set to internal authentication.
		if (!Product.getFeatures().supportsExternalAuthentication()
				&& !serverProperties.isCollaboratorAuthentication())
		{
			return "This server only supports internal authentication but is not configured for it. Run the installer again to configure internal authentication.";
		}
		else
		{
			return null;
		}
	}

	/**
	 * Returns true if the system has been configured with enough settings to be
	 * considered a valid system.
	 */
	protected boolean areSiteSettingsConfigured()
	{
		// The minimum of 3 users applies only with internal authentication.
		boolean enoughUsers = !serverProperties.isCollaboratorAuthentication() ||
				this.engine.usersNumTotal() >= 3;

		User administrator = engine.userGetSystem();
		// All of these must hold: the real name has a space after its first character, the email
		// has "@" after its first character, the phone is longer than 5 characters, the company
		// name is at least 2 characters, and a license code is stored.
		return 	administrator != null &&
				administrator.getRealName().indexOf(' ') > 0 &&
				administrator.getEmail() != null && administrator.getEmail().indexOf('@') > 0 &&
				administrator.getPhone().length() > 5 &&
				engine.getSystemGlobals().getCompanyName().length() >= 2 && enoughUsers &&
				LicenseManager.getStoredLicenseCode(engine) != null;
	}

	private Controller getLogoutIfInactive(User user)
	{
		// Pages that need no login skip this check, even for disabled accounts.
		if (!requiresLogin())
			// if we aren't required to login then permit access regardless of disabled logons
			return null;
		if (!user.isActive())
		{
			if(LOG.isInfoEnabled())
			{
				LOG.info("Inactive account " + user.getLogin() + " attempted access from "
					+ getRequest().getRemoteHost());
			}
			Controller redirect = new Logout();
			StringBuilder message = new StringBuilder(500);
			// The message uses the system user's name, email and phone.
			User sysadmin = user.getEngine().userGetSystem();
			message.append("This account has been disabled.  <br>");
			message.append("To enable your account, please contact your " + Product.current.getProductName() + " administrator: <br>");
			message.append(sysadmin.getDisplayName() + "<br>");
			message.append("<a href=\"mailto:" + sysadmin.getEmail() + "\">" + sysadmin.getEmail() + "</a><br>");
			message.append(sysadmin.getPhone());
			redirect.appendError(message.toString());
 			redirect.userCurrent = user;
			user.getEngine().saveAll();
			return redirect;
		}
		return null;
	}

	private Controller getLogoutPageIfAlreadyLoggedOff(User user)
	{
		if (!requiresLogin())
		{
			// If the logged out page has no requirement to login then bypass check
			return null;
		}
		
		// This is reported as a warning, unlike the disabled-account error.
		if (!user.isLoggedIn())
		{
			if(LOG.isDebugEnabled())
			{
				LOG.debug("User " + user.getLogin() + " already logged off and will be required to login again.");
			}
			Controller redirect = new Logout();
			StringBuilder message = new StringBuilder(500);
			message.append("You are logged out of the system, either because you logged out from another browser or because a system administrator logged you out manually.");
			message.append("<br><br>");
			message.append("Click the link below to log back in.");
			redirect.appendWarning(message.toString());
 			redirect.userCurrent = user;
			user.getEngine().saveAll();
			return redirect;
		}
		return null;
	}

	/** The user logged in on this page, or null */
	protected User userCurrent = null;
	/**
	 * Set from getRequestURL in setPageContext, and null before then.
	 */
	private StringBuffer servletBaseUrl = null;
	private String contextUrl = null;

	/**
	 * Returns true if the Controller is enabled. Enabled is the normal case.
	 */
	public boolean isEnabled()
	{
		return true;
	}
}
