/*
 * Serves GWT RPC calls for the web client by sending each decoded call through a chain of
 * reflective invocation handlers before it reaches a per-call UnversionedClientApiImpl. The
 * handlers in order are an exception-exposing proxy, server-time measurement, optional per-request
 * log capture, a server-not-initialized check, and finally GwtInvocationHandler, which
 * authenticates, checks the license and invokes the method. GwtInvocationHandler also acts as the
 * implementation's server delegate for login, logout, password reset, client logs, error reports,
 * diff rendering and pending changelist saves. Per-user state lives in the HTTP session: the
 * client log handler and SaveChangelistRequest entries keyed by changelist ID.
 */
package com.welvitro.ccollab.rpc;

import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import org.apache.commons.io.IOUtils;
import com.google.gwt.logging.server.StackTraceDeobfuscator;
import com.google.gwt.safehtml.shared.SafeHtml;
import com.google.gwt.safehtml.shared.SafeHtmlUtils;
import com.google.gwt.user.client.rpc.IncompatibleRemoteServiceException;
import com.google.gwt.user.client.rpc.RpcTokenException;
import com.google.gwt.user.client.rpc.SerializationException;
import com.google.gwt.user.server.rpc.RPC;
import com.google.gwt.user.server.rpc.RPCRequest;
import com.google.gwt.user.server.rpc.RemoteServiceServlet;
import com.google.gwt.user.server.rpc.SerializationPolicyProvider;
import com.welvitro.ccollab.AuthTicketFilter;
import com.welvitro.ccollab.CodeCollaborator;
import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.CollabUtils;
import com.welvitro.ccollab.EmailBean;
import com.welvitro.ccollab.Mailer;
import com.welvitro.ccollab.PeriodicTasks;
import com.welvitro.ccollab.SingleServerCheck;
import com.welvitro.ccollab.auth.UserAuthenticator;
import com.welvitro.ccollab.auth.UserAuthenticators;
import com.welvitro.ccollab.coloring.VersionContentSourceFactory;
import com.welvitro.ccollab.controllers.AdminStarter;
import com.welvitro.ccollab.datamodel.Changelist;
import com.welvitro.ccollab.datamodel.CollabConfig;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.LicenseManager;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Version;
import com.welvitro.ccollab.datamodel.client.NoLicenseAvailableException;
import com.welvitro.ccollab.datamodel.client.unversioned.Cache;
import com.welvitro.ccollab.datamodel.client.unversioned.DiffOrientation;
import com.welvitro.ccollab.datamodel.client.unversioned.DisplayOrder;
import com.welvitro.ccollab.datamodel.client.unversioned.IUnversionedClientApi;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.AlignedLogRecord;
import com.welvitro.ccollab.datamodel.client.unversioned.debug.IUnversionedClientDebugApi;
import com.welvitro.ccollab.datamodel.manager.DataPackageUtils;
import com.welvitro.ccollab.datamodel.manager.DataPackageWriter;
import com.welvitro.ccollab.diff.DiffEmitter;
import com.welvitro.ccollab.diff.DiffTableDiffVisitor;
import com.welvitro.ccollab.diff.HtmlMarkupDiffVisitorBase;
import com.welvitro.ccollab.diff.IDiffVisitor;
import com.welvitro.ccollab.diff.LinesOfInterestFilter;
import com.welvitro.ccollab.diff.NonWrappedDiffVisitor;
import com.welvitro.ccollab.diff.OverUnderDiffVisitor;
import com.welvitro.ccollab.html.CodeMarkupUtils;
import com.welvitro.ccollab.logging.ThreadLocalHandlerLog;
import com.welvitro.ccollab.service.api.NoAuthRequired;
import com.welvitro.ccollab.service.api.NoLicenseRequired;
import com.welvitro.ccollab.service.api.v7001.NotAuthorizedException;
import com.welvitro.ccollab.service.api.v7001.ServiceException;
import com.welvitro.ccollab.service.api.v7001.ServiceRuntimeException;
import com.welvitro.ccollab.service.impl.ExposeExceptionsProxy;
import com.welvitro.ccollab.service.impl.ServerNotInitializedExceptionProxy;
import com.welvitro.ccollab.service.impl.unversioned.UnversionedClientApiImpl;
import com.welvitro.diffs.Diff;
import com.welvitro.filetypes.ParseLinesCache;
import com.welvitro.filetypes.ParsePoint;
import com.welvitro.filetypes.coloring.IContentSource;
import com.welvitro.filetypes.coloring.SyntaxColoringHtmlCache;
import com.welvitro.html.Browser;
import com.welvitro.html.HtmlWriter;
import com.welvitro.logging.DelegatingHandler;
import com.welvitro.logging.InterfaceLogger;
import com.welvitro.text.SgmlStringReplacerRecipe;
import com.welvitro.util.DelegatingInvocationHandler;
import com.welvitro.util.Hashing;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.PathUtils;
import com.welvitro.util.SmartBearUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringWriter;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.nio.charset.Charset;
import java.text.MessageFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.logging.LogRecord;

import javax.mail.MessagingException;
import javax.servlet.ServletContext;
import javax.servlet.ServletException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;
import javax.servlet.http.HttpSessionBindingEvent;
import javax.servlet.http.HttpSessionBindingListener;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.methods.PostMethod;
import org.apache.commons.httpclient.methods.multipart.FilePart;
import org.apache.commons.httpclient.methods.multipart.MultipartRequestEntity;
import org.apache.commons.httpclient.methods.multipart.Part;
import org.apache.commons.httpclient.methods.multipart.StringPart;
import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.DurationFormatUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.NullProgressMonitor;

/**
 * The servlet's delegate is a dynamic proxy, so every RPC method on the two client interfaces goes
 * through the handler chain built by the constructors rather than through methods on this class.
 */
public class RpcGwtServlet extends RemoteServiceServlet
{
	private static final Log LOG = LogFactory.getLog(RpcGwtServlet.class);

	private static final String GENERIC_FAILURE_MSG = "Unexpected error on the server";
	private static final String CASE_HEADER_NAME = "X-Smartbear-Case";
	static final String SAVE_REQUEST = "save-request";
	static final String LOG_HANDLER_SESSION_ATTRIBUTE = "clientLogHandler";
	/**
	 * Used for every dynamic proxy in the chain so that all of them implement the same interfaces.
	 */
	private static final ClassLoader CLASSLOADER = RpcGwtServlet.class.getClassLoader();
	/**
	 * Both the outer proxy handed to GWT and the inner proxy wrapped by the not-initialized check
	 * implement these interfaces, so decoded RPC methods resolve against them.
	 */
	private static final Class<?>[] PROXY_INTERFACES = new Class[] {
		IUnversionedClientApi.class,
		IUnversionedClientDebugApi.class
	};

	private static final long serialVersionUID = 1;

	/**
	 * Created lazily by the first log call and then shared by all later requests on this servlet
	 * instance.
	 */
	private StackTraceDeobfuscator deobfuscator;

	/**
	 * Outermost proxy. processCall decodes requests against its class and invokes them on it.
	 */
	private final Object delegate;

	/**
	 * Passes the proxy to RemoteServiceServlet so GWT treats it as the service target, and keeps
	 * it for processCall.
	 */
	private RpcGwtServlet(Object delegate)
	{
		super(delegate);
		this.delegate = delegate;
	}

	/**
	 * Builds the handler chain: timing, logging, server-not-initialized check
	 * and finally the GWT invocation handler.
	 */
	private RpcGwtServlet(DelegatingInvocationHandler delegateInvocationHandler)
	{
		// The head handler is wrapped in proxies first and is otherwise empty. The calls below
		// attach the rest of the chain to it, which works because each link's target can be set
		// after the link is built.
		this(createProxiedInvocationHandler(delegateInvocationHandler));
		TimingInvocationHandler timingInvocationHandler = new TimingInvocationHandler();
		delegateInvocationHandler.setDelegate(timingInvocationHandler);

		delegateInvocationHandler = timingInvocationHandler;
		LoggingInvocationHandler loggingInvocationHandler = new LoggingInvocationHandler();
		delegateInvocationHandler.setDelegate(loggingInvocationHandler);

		delegateInvocationHandler = loggingInvocationHandler;
		DelegatingInvocationHandler inner = new DelegatingInvocationHandler();
		// The not-initialized check needs a target object, not a handler, so the final handler is
		// hidden behind a second proxy whose handler is filled in last.
		Object delegate = Proxy.newProxyInstance(CLASSLOADER, PROXY_INTERFACES, inner);
		InvocationHandler sniep = newSNIEP(delegate);
		delegateInvocationHandler.setDelegate(sniep);

		// Reassigning the local variable moves on to the next link. Only the last setDelegate call
		// gives the inner proxy its real handler.
		delegateInvocationHandler = inner;
		delegateInvocationHandler.setDelegate(new GwtInvocationHandler());
	}

	/**
	 * The returned object is an exception-exposing proxy around a proxy backed by the given
	 * handler, so any call on it reaches that handler.
	 */
	private static Object createProxiedInvocationHandler(InvocationHandler handler)
	{
		Object delegate = Proxy.newProxyInstance(CLASSLOADER, PROXY_INTERFACES, handler);
		delegate = Proxy.newProxyInstance(CLASSLOADER, PROXY_INTERFACES, new ExposeExceptionsProxy(delegate));
		return delegate;
	}

	private ServerNotInitializedExceptionProxy newSNIEP(final Object delegate)
	{
		// The anonymous subclass supplies the current thread's servlet request, which the check
		// needs.
		return new ServerNotInitializedExceptionProxy(delegate)
		{
			protected HttpServletRequest getRequest()
			{
				return getThreadLocalRequest();
			}
		};
	}

	/**
	 * Entry point for the servlet container. It starts the chain with an empty delegating handler.
	 */
	public RpcGwtServlet()
	{
		this(new DelegatingInvocationHandler());
	}

	@Override
	protected void doUnexpectedFailure(Throwable e)
	{
		try
		{
			// Reset clears anything already buffered. If the response is already committed, reset
			// throws IllegalStateException, no plain error can be written, and the original
			// failure is rethrown wrapped.
			getThreadLocalResponse().reset();
		}
		catch (IllegalStateException ex)
		{
			throw new RuntimeException("Unable to report failure", e);
		}

		ServletContext servletContext = getServletContext();
		writeResponseForUnexpectedFailure(servletContext, getThreadLocalResponse(),
				e);
	}

	@Override
	protected void doGet(HttpServletRequest req, HttpServletResponse resp) throws ServletException, IOException
	{
		// Override implemented, so we can support get requests for caching
		super.doPost(req, resp);
	}

	/**
	 * Behaves like the GWT base processCall, except that decoding goes through decodeRequest so
	 * that GET requests, which doGet routes here, can also be decoded.
	 */
	@Override
	public String processCall(String payload) throws SerializationException
	{
		// Runs before decoding, so a request without an acceptable permutation header is rejected
		// by the base class.
		checkPermutationStrongName();
		try
		{
			RPCRequest rpcRequest = decodeRequest(payload, delegate.getClass(), this);
			onAfterRequestDeserialized(rpcRequest);
			return RPC.invokeAndEncodeResponse(delegate, rpcRequest.getMethod(),
					rpcRequest.getParameters(), rpcRequest.getSerializationPolicy(),
					rpcRequest.getFlags());
		}
		catch (IncompatibleRemoteServiceException ex)
		{
			log(
					"An IncompatibleRemoteServiceException was thrown while processing this call.",
					ex);
			// Incompatible-service and token failures are encoded as RPC failure responses the
			// client can read. Any other exception leaves this method and reaches the base class's
			// failure handling.
			return RPC.encodeResponseForFailure(null, ex);
		}
		catch (RpcTokenException tokenException)
		{
			log(
					"An RpcTokenException was thrown while processing this call.",
					tokenException);
			return RPC.encodeResponseForFailure(null, tokenException);
		}
	}

	private RPCRequest decodeRequest(String encodedRequest, Class<?> type, SerializationPolicyProvider serializationPolicyProvider)
	{
		HttpServletRequest request = getThreadLocalRequest();
		// GET requests carry the call in the request itself rather than in the posted payload, so
		// a separate decoder reads them. All other methods use the standard payload decoder.
		if ("GET".equals(request.getMethod()))
		{
			return GwtRpcGetDecoder.decodeRequest(request, type, serializationPolicyProvider);
		}
		else
		{
			return RPC.decodeRequest(encodedRequest, type, serializationPolicyProvider);
		}
	}

	/**
	 * Returns the session's client log handler, creating and storing it on first use. getSession()
	 * creates a session if none exists.
	 */
	private ClientLogHandler getClientLogHandler()
	{
		HttpSession session = getThreadLocalRequest().getSession();
		ClientLogHandler logHandler = (ClientLogHandler)session.getAttribute(LOG_HANDLER_SESSION_ATTRIBUTE);
		if (logHandler == null)
		{
			logHandler = ClientLogHandler.create();
			session.setAttribute(LOG_HANDLER_SESSION_ATTRIBUTE, logHandler);
		}
		return logHandler;
	}

	private static void writeResponseForUnexpectedFailure(ServletContext servletContext,
			HttpServletResponse response, Throwable failure)
	{
		servletContext.log("Exception while dispatching incoming RPC call", failure);

		try
		{
			response.setContentType("text/plain");
			response.setStatus(HttpServletResponse.SC_INTERNAL_SERVER_ERROR);

			String message = GENERIC_FAILURE_MSG;
			try
			{
				// getOutputStream throws IllegalStateException once getWriter has been used on
				// this response, so the message is then written through the writer.
				response.getOutputStream().write(message.getBytes("UTF-8"));
			}
			catch (IllegalStateException e)
			{
				response.getWriter().write(message);
			}
		}
		catch (IOException ex)
		{
			servletContext.log(
					"respondWithUnexpectedFailure failed while sending the previous failure to the client",
					ex);
		}
	}

	/**
	 * The innermost handler: it invokes each RPC method on a fresh UnversionedClientApiImpl and
	 * also serves as that implementation's server delegate, giving it access to the request,
	 * session and mail.
	 */
	private class GwtInvocationHandler implements InvocationHandler, UnversionedClientApiImpl.IServerDelegate
	{
		private static final String SUBMIT_ERROR_REPORT_URL = "http://reports.example/error-report.cgi";
		/**
		 * Passed to LinesOfInterestFilter when unchanged lines are skipped in buildDiff.
		 */
		private static final int MIN_LINES_TO_SKIP = 10;

		private final Log LOG = LogFactory.getLog(GwtInvocationHandler.class);
		/**
		 * MessageFormat template: {0} is the product name, {1} the new password and {2} the
		 * requesting IP address, which resetPassword fills in that order.
		 */
		private static final String PASSWORD_RESET_EMAIL =
			"You (or someone purporting to be you) requested your {0} password be reset.  " +
			"Your new password is: \n" +
			"\t{1}\n" +
			"\n" +
			"You are advised to login to {0} and reset your password to a more memorable password on " +
			"your User Preferences page.\n" +
			"\n" +
			"If you did not request a password change, your system administrator may be able to help " +
			"you.  The password reset request came from the following IP address: {2}";

		/**
		 * Builds a debug line only when debug logging is on. Then it applies the access checks the
		 * method's annotations require, runs the call, and always closes the data session
		 * afterwards.
		 */
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			if (LOG.isDebugEnabled())
			{
				String browserWindowId = getThreadLocalRequest().getHeader("X-SmartBear-WindowId");
				String methodString;
				// For login calls with at least two arguments, the second argument is replaced in
				// a copy of the array, so the logged string hides the password and the real
				// arguments stay unchanged.
				if (method.getName().equalsIgnoreCase("login") && args.length > 1)
				{
					Object[] maskedArgs = args.clone();
					maskedArgs[1] = "*redacted*";
					methodString = InterfaceLogger.buildInvocationLogString(proxy, method, maskedArgs);
				}
				else
				{
					methodString = InterfaceLogger.buildInvocationLogString(proxy, method, args);
				}
				LOG.debug("Servicing " + methodString + " from Browser Window ID " + browserWindowId);
			}

			User user = null;
			// NoAuthRequired methods skip authentication and the license check and run with a null
			// user. NoLicenseRequired methods are authenticated but skip the license check and the
			// last-activity update.
			if (!method.isAnnotationPresent(NoAuthRequired.class))
			{
				user = authenticate();
				if (!method.isAnnotationPresent(NoLicenseRequired.class))
				{
					String why = LicenseManager.checkLicenseForUserLogin(user);
					if (why != null)
					{
						// A non-null reason from the license manager means this user may not use a
						// license now, and it becomes the error message.
						throw new ServiceRuntimeException(why);
					}
					user.updateLastActivity(false, "Web UI");
				}
			}

			// A new implementation object is built for every call and bound to the engine and the
			// authenticated user, so it keeps no state between calls.
			UnversionedClientApiImpl impl = new UnversionedClientApiImpl(this, getEngine(), user);

			boolean success = true;
			try
			{
				try
				{
					Object result = method.invoke(impl, args);
					// Cache for a year if desired
					if (method.isAnnotationPresent(Cache.class))
					{
						// Expires is set to now plus 1000*60*60*24*365 = 31,536,000,000 ms, which
						// is 365 days. The client's timestamp header is echoed back so the client
						// can match the cached response.
						getThreadLocalResponse().setDateHeader("Expires",
								System.currentTimeMillis() + 1000L * 60 * 60 * 24 * 365);
						getThreadLocalResponse().setHeader(
								"X-SmartBear-ClientTimestamp",
								getThreadLocalRequest().getHeader(
										"X-SmartBear-ClientTimestamp"));
					}
					return result;
				}
				catch (InvocationTargetException e)
				{
					// On failure, a cacheable method's response is marked as expiring immediately
					// and requiring revalidation, so the error is not cached for a year.
					if (method.isAnnotationPresent(Cache.class))
					{
						getThreadLocalResponse().setHeader(
								"Cache-Control",
								"public, max-age=0, must-revalidate");
						getThreadLocalResponse().setDateHeader("Expires",
								System.currentTimeMillis());
					}
					// Unwraps the reflective wrapper so callers see the exception the
					// implementation threw.
					Throwable targetException = e.getTargetException();
					if (targetException != null)
					{
						throw targetException;
					}
					else
					{
						throw e;
					}
				}
			}
			catch (Throwable throwable)
			{
				// The flag records whether the call threw, and closeSession receives it in the
				// finally block.
				success = false;
				throw throwable;
			}
			finally
			{
				CollabReusable.closeSession(success);
			}
		}

		/**
		 * Returns the engine for the current request. If there is none, it throws a
		 * ServiceException that tells the user to ask an administrator and includes the last
		 * manager exception's message when one was recorded.
		 */
		private Engine getEngine() throws ServiceException
		{
			Engine engine = CollabReusable.getEngine(getThreadLocalRequest());
			if (engine == null)
			{
				Exception managerException = CollabReusable.getLastManagerException();
				StringBuilder message = new StringBuilder();
				message.append("An error prevented ").append(Product.current.getProductName()).append(" from initializing successfully.  ");
				message.append("Please ask your system administrator to check the server log for details.\n\n");
				if (managerException != null)
				{
					message.append("Error: ").append(managerException.getMessage()).append("\n\n");
					LOG.error("User shown initialization error page, reason: " + managerException.getMessage(), managerException);
				}
				else
				{
					LOG.error("User shown initialization error page, unknown reason.");
				}
				throw new ServiceException(message.toString(), managerException);
			}
			return engine;
		}

		/**
		 * Looks for the user first in the session, then through CollabReusable. An active,
		 * logged-in user is returned at once. Otherwise the matching NotAuthorizedException is
		 * thrown after the session is logged out.
		 */
		private User authenticate() throws NotAuthorizedException
		{
			HttpServletRequest request = RpcGwtServlet.this.getThreadLocalRequest();
			HttpSession session = request.getSession(true);
			User user = AuthTicketFilter.RequestAuthenticator.getUserFromSession(session);
			if (user == null)
			{
				user = CollabReusable.getCurrentUser();
			}

			if (user != null && user.isActive() && user.isLoggedIn())
			{
				return user;
			}

			try
			{
				if (user == null)
				{
					throw new NotAuthorizedException("Could not find valid user via session or cookie");
				}
				else if (!user.isActive())
				{
					throw new NotAuthorizedException("User account '" + user.getLogin() + "' is currently disabled.");
				}
				else if (!user.isLoggedIn())
				{
					throw new NotAuthorizedException("User " + user.getLogin() + " logged off in another window or by admin user.");
				}
			}
			catch (NotAuthorizedException e)
			{
				// Only problems with a known user are logged as warnings. A missing user is common
				// and only leads to logout.
				if (user != null)
				{
					LOG.warn(e.getMessage());
				}
				logout();
				throw e;
			}

			AuthTicketFilter.RequestAuthenticator.setSessionUserId(session, user.getId());
			return user;
		}

		/**
		 * Checks the credentials with the configured authenticator, including admin roles. If no
		 * account exists and accounts may be created on login, one is created and flagged as
		 * administrator when the authenticator reports an admin role. The user's ID is then stored
		 * in the session.
		 */
		public boolean login(String login, String password)
		{
			String[] adminRoles = CollabConfig.instance.getAdminRolesArray();
			UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
			UserAuthenticator.AuthenticationResult result = userAuthenticator.authenticateUser(login, password, adminRoles);
			if (!result.isSuccess())
			{
				LOG.warn(result.getErrorMessage());
				throw new ServiceException(result.getErrorMessage());
			}

			User user = getEngine().userByLogin(login);
			if (user == null)
			{
				// When the product's own authentication is in use, accounts are never created on
				// login, so an unknown login fails here.
				if (CollabConfig.instance.isCollaboratorAuthentication())
				{
					throw new ServiceException("User account '" + login + "' must be created by an administrator.");
				}
				user = getEngine().userCreate(login);

				if (user != null)
				{
					if (result.isInAdminRole())
					{
						user.setIsAdministrator(true);
					}
				}
			}

			if (user == null)
			{
				throw new ServiceException("Error creating user account: " + login);
			}

			if (!user.isActive())
			{
				throw new ServiceException("User account '" + login + "' is currently disabled.");
			}

			// Unlike the per-call check in invoke, this one passes the client name.
			String why = LicenseManager.checkLicenseForUserLogin(user, "Web UI");
			if (why != null)
			{
				throw new ServiceException(why);
			}

			HttpServletRequest request = RpcGwtServlet.this.getThreadLocalRequest();
			HttpSession session = request.getSession(true);
			AuthTicketFilter.RequestAuthenticator.setSessionUserId(session, user.getId());

			user.setLastLogin(this.getClass().getName());
			user.save();

			user.setLastLogin(this.getClass().getName());
			user.save();

			// The return value tells the client whether to show the admin starter for this user.
			return AdminStarter.showAdminStarter(user);
		}

		/**
		 * Returns the authenticator's result string for the user's login and password, or an
		 * explanatory message when the user is null.
		 */
		public String checkPassword(User user, String password)
		{
			if (null != user)
			{
				UserAuthenticator userAuthenticator = UserAuthenticators.getUserAuthenticator();
				return userAuthenticator.authenticateUser(user.getLogin(), password);
			}
			else
			{
				return "Could not check password. User passed in was null";
			}
		}

		/**
		 * Records the logout time on the session user, if any, and then clears the session's
		 * authentication.
		 */
		public void logout()
		{
			HttpSession session = getThreadLocalRequest().getSession();
			if (session == null)
			{
				return;
			}
			User user = AuthTicketFilter.RequestAuthenticator.getUserFromSession(session);
			if (null != user)
			{
				user.setLastLogout(this.getClass().getName());
				user.save(true);
			}
			AuthTicketFilter.RequestAuthenticator.logout(session);
		}

		/**
		 * Replaces the password with a new random GUID and emails it with the requester's IP
		 * address. Returns null on success or a message when only the email failed, in which case
		 * the password has still been changed.
		 */
		public String resetPassword(User user)
		{
			String password = Hashing.getGuid();
			user.setPasswordPlainText(password);

			String remoteAddress = RpcGwtServlet.this.getThreadLocalRequest().getRemoteAddr();
			String message = MessageFormat.format(PASSWORD_RESET_EMAIL, Product.getFeatures().getName(), password, remoteAddress);

			try
			{
				EmailBean email =
					Mailer.createEmailBean(user.getEngine(),
						user.getEngine().getSystemGlobals().getDefaultFromAddress(),
						"",
						new String[] { user.getEmail() },
						user.getDisplayName(),
						null,
						null,
						"Password reset request",
						message);
				Mailer.sendEmail(email);

				// no error message to display
				return null;
			}
			catch (MessagingException e)
			{
				LOG.error("Could not send password reset email to " + user.getLogin(), e);

				return "Your password has been reset, but an error occurred sending you a confirmation email.";
			}
		}

		/**
		 * Maps each browser log record's stack trace back to source using the symbol maps for the
		 * client's permutation, then publishes and flushes the batch to the session's client log.
		 * An empty list returns at once without creating a session handler.
		 */
		public void log(ArrayList<AlignedLogRecord> logRecords)
		{
			if (logRecords.isEmpty())
			{
				return;
			}

			ClientLogHandler logHandler = getClientLogHandler();

			if (RpcGwtServlet.this.deobfuscator == null)
			{
				String symbolMapsPath =
					getServletContext().getRealPath(
							"/WEB-INF/deploy/com.welvitro.ccollab.CcollabWebclientDebug/symbolMaps");
				// A missing directory only produces a warning. The mapper is still built and
				// cached, so later calls do not repeat this lookup.
				if (!new File(symbolMapsPath).exists())
				{
					LOG.warn("Could not find symbol maps to deobfuscate browser log stacktraces");
				}
				RpcGwtServlet.this.deobfuscator = new StackTraceDeobfuscator(symbolMapsPath);
			}
			// The permutation's strong name selects which symbol map applies to this client's
			// stack traces.
			String strongName = getThreadLocalRequest().getHeader("X-GWT-Permutation");
			List<AlignedLogRecord> deObfuRecords =
				Lists.newArrayListWithCapacity(logRecords.size());
			for (AlignedLogRecord logRecord : logRecords)
			{
				// Each record keeps its alignment marker so client and server log entries can be
				// lined up in the shared log.
				deObfuRecords.add(new AlignedLogRecord(
						RpcGwtServlet.this.deobfuscator.deobfuscateLogRecord(logRecord.getRecord(), strongName),
						logRecord.getAlignmentMarker()));
			}

			logHandler.publishClientAndFlush(deObfuRecords);
		}

		/**
		 * Closes the session's client log handler and removes it from the session.
		 */
		public void clearLog()
		{
			ClientLogHandler logHandler = getClientLogHandler();

			if (logHandler != null)
			{
				logHandler.close();
				// A fresh handler is created the next time one is needed
				getThreadLocalRequest().getSession().setAttribute(LOG_HANDLER_SESSION_ATTRIBUTE, null);
			}
		}

		/**
		 * Sends a multipart POST with user details, the session's client log and, when allowed, a
		 * zipped data dump. Returns the case number from the response header. Any dump file is
		 * deleted in every outcome.
		 */
		public int submitErrorReport(String userName, String userEmail, Integer caseNumber, String scenario, String description, Integer reviewId, boolean obfuscate) throws ServiceException
		{
			if (SmartBearUtils.INTERNAL_DEV_MODE)
			{
				throw new ServiceException("Internal dev mode enabled, which disables automatic error report submission");
			}
			if (!LicenseManager.canPhoneHome())
			{
				throw new ServiceException("Your administrator has disabled automatically submitting error reports to " + Product.current.getCompanyNormalName());
			}

			File dumpFile = null;
			try
			{
				// Null text fields are sent as empty strings. reviewId and case are added only
				// when present.
				List<Part> parts = Lists.newArrayList(Arrays.asList(
					new Part[] {
					new StringPart("userName", Strings.nullToEmpty(userName)),
					new StringPart("userEmail", Strings.nullToEmpty(userEmail)),
					new StringPart("company", getEngine().getSystemGlobals().getLicenseCompanyKey()),
					new StringPart("scenario", Strings.nullToEmpty(scenario)),
					new StringPart("description", Strings.nullToEmpty(description)) }));
				if (reviewId != null)
				{
					parts.add(new StringPart("reviewId", reviewId.toString()));
				}
				if (caseNumber != null)
				{
					parts.add(new StringPart("case", caseNumber.toString()));
				}

				ClientLogHandler logHandler = getClientLogHandler();
				// Flushing before attaching ensures the uploaded file holds everything published
				// so far.
				logHandler.flush();
				parts.add(new FilePart("clientLog", "webui.log", logHandler.getFile()));

				User user;
				try
				{
					user = authenticate();
				}
				catch (NotAuthorizedException e)
				{
					// We don't mind if the user isn't logged in, but we should still proceed
					user = null;
				}
				catch (Throwable tbl)
				{
					LOG.warn("Error trying to authenticate user", tbl);
					user = null;
				}
				// Attach a dump only if system dumps are shown to users or the user is an administrator
				if (getEngine().getSystemGlobals().getShowSystemDumpToUsers() || (user != null && user.isAdministrator()))
				{
					FileOutputStream output = null;
					try
					{
						// The temp file is also marked for deletion on JVM exit, in case both
						// explicit deletes are skipped.
						dumpFile = PathUtils.createTempFile("reviewDump", "zip");
						dumpFile.deleteOnExit();
						output = new FileOutputStream(dumpFile);
						List<? extends DataPackageWriter.IDataExporter> exporters = Arrays.asList(
							new ConfigurationFilesExporter(),
							new ServerLogFilesExporter(),
							new CatalinaLogFilesExporter(),
							new VmOptionsExporter());
						String dumpName;

						if (reviewId != null)
						{
							dumpName = "ccollab-review-" + reviewId + ".zip";
							if (user == null)
							{
								throw new ServiceException("Must be logged in to submit error report that includes a Review");
							}
							Review review = getEngine().loadEngineObjectById(Review.class, reviewId);
							if (review == null)
							{
								throw new ServiceException("No Review with ID '" + reviewId + "'");
							}
							String whyNot = review.whyIsNotAllowedToAccessContent(user);
							if (!Strings.isNullOrEmpty(whyNot))
							{
								throw new ServiceException("Not allowed to access Review with ID '" + reviewId + "': " + whyNot);
							}
							DataPackageUtils.dumpReview(output, exporters, review, true, obfuscate, new NullProgressMonitor());
						}
						else
						{
							dumpName = "ccollab-dump.zip";
							DataPackageUtils.dumpEverything(output, getEngine(),
									exporters, true, false, obfuscate,
									new NullProgressMonitor());
						}
						parts.add(new FilePart("dump", dumpName, dumpFile));
					}
					catch (Throwable tbl)
					{
						// If an error occurred after the file was created, we need to delete the created file
						FileUtils.deleteQuietly(dumpFile);
						throw tbl;
					}
					finally
					{
						// Close the output stream, as it holds on to a file handle
						IOUtils.closeQuietly(output);
					}
				}

				// A system property can override the default endpoint. The product build is
				// appended as a query parameter.
				String url = System.getProperty("com.welvitro.ccollab.server.submitErrorReport.url", SUBMIT_ERROR_REPORT_URL);
				url += "?build=" + Product.current.getProductBuild();

				PostMethod post = new PostMethod(url);
				try
				{
					post.setRequestEntity(new MultipartRequestEntity(parts.toArray(new Part[0]), post.getParams()));

					HttpClient httpClient = new HttpClient();
					int statusCode = httpClient.executeMethod(post);

					// Any status other than 200 fails the call. Only the first 1000 characters of
					// the response body are logged.
					if (statusCode != HttpServletResponse.SC_OK)
					{
						LOG.warn("Error submitting error report: " + post.getResponseBodyAsString(1000));
						throw new ServiceException("Server returned \"" + post.getStatusText() + "\"");
					}
					else
					{
						// Clear the log so that subsequent error messages start fresh
						clearLog();

						// And return the newly created case id
						String rawValue = post.getResponseHeader(CASE_HEADER_NAME).getValue();
						// The case header is parsed as a decimal integer. For example, a header
						// value of "1234" returns 1234.
						return Integer.parseInt(rawValue);
					}
				}
				finally
				{
					// Releasing the connection in finally frees it whether the POST succeeded or
					// threw.
					post.releaseConnection();
				}
			}
			catch (ServiceException ex)
			{
				// ServiceExceptions are rethrown unchanged so their messages reach the client. All
				// other failures are logged and turned into a ServiceException carrying only the
				// original message.
				throw ex;
			}
			catch (Throwable tbl)
			{
				LOG.warn("Error submitting error report", tbl);
				throw new ServiceException(tbl.getMessage());
			}
			finally
			{
				FileUtils.deleteQuietly(dumpFile);
			}
		}

		/**
		 * Returns SingleServerCheck's message for the current engine.
		 */
		public String getSingleServerErrorMessage()
		{
			return SingleServerCheck.check(getEngine());
		}

		/**
		 * Upgrades the data store with periodic tasks stopped. The finally block restarts them
		 * even when the upgrade fails, and a failure is reported as a ServiceException.
		 */
		public void initializeServer()
		{
			try
			{
				// Periodic tasks are stopped while the data store is upgraded
				PeriodicTasks.stopPeriodicTasks();
				getEngine().upgradeDataStore(false);
			}
			catch (Throwable e)
			{
				LOG.error("Critical error upgrading database.", e);
				throw new ServiceException("A critical error occurred while upgrading the database: " + e.getMessage() + "  Please contact customer support.");
			}
			finally
			{
				PeriodicTasks.startPeriodicTasks();
			}
		}

		/**
		 * Returns the reason, from CollabUtils, why the current request may not see this version's
		 * content.
		 */
		public String getWhyNotAllowedToAccessFileContent(Version version)
		{
			return CollabUtils.getWhyNotAllowedToAccessVersionContent(version, getThreadLocalRequest());
		}

		/**
		 * Renders a diff of two versions as HTML table rows: it parses both sources through the
		 * shared line cache, optionally builds syntax colour recipes, picks a visitor by
		 * orientation and wrapping, and has DiffEmitter drive it over the given diffs and line
		 * ranges.
		 */
		public SafeHtml buildDiff(Version afterVersion, Version beforeVersion, Charset charset,
										 Diff[] diffs, int startCurrLine, int startPrevLine,
										 Integer maxLines, List<Integer> linesOfInterest, DiffOrientation diffType,
										 boolean syntaxColoring, boolean wrapLines,
										 int tabWidth, boolean skipUnchanged, DisplayOrder displayOrder, int numLinesContext) throws IOException
		{
			IContentSource beforeSource = VersionContentSourceFactory.createContentSource(beforeVersion, charset);
			IContentSource currentSource = VersionContentSourceFactory.createContentSource(afterVersion, charset);
			ParseLinesCache parseLinesCache = CodeCollaborator.getInstance().getParseLinesCache();
			List<ParsePoint> prevLines = parseLinesCache.getLines(beforeSource);
			List<ParsePoint> currLines = parseLinesCache.getLines(currentSource);

			final SgmlStringReplacerRecipe prevColorer;
			final SgmlStringReplacerRecipe currColorer;

			if (syntaxColoring)
			{
				SyntaxColoringHtmlCache syntaxColorCache = CodeCollaborator.getInstance().getSyntaxHighlightCache();
				prevColorer = syntaxColorCache.getColorRecipe(beforeSource, prevLines);
				currColorer = syntaxColorCache.getColorRecipe(currentSource, currLines);
			}
			else
			{
				// Without syntax colouring, empty recipes are used so the visitors can treat both
				// cases the same way.
				prevColorer = new SgmlStringReplacerRecipe();
				currColorer = new SgmlStringReplacerRecipe();
			}

			StringWriter buffer = new StringWriter();
			final HtmlWriter writer = new HtmlWriter(buffer, Browser.fromRequest(getThreadLocalRequest()));
			// Wrapping uses 40 as the wrap stop value, or 0 when lines are not wrapped, and
			// inserts the browser's zero-width space at break points.
			final int wrapStops = wrapLines ? 40 : 0;
			final String wrapLineInsert = writer.getBrowser().getZeroWidthSpace();

			IDiffVisitor visitor = diffType.accept(new DiffOrientation.IDiffOrientationVisitor<IDiffVisitor>()
			{
				public IDiffVisitor visitSideBySide()
				{
					if (!wrapLines)
					{
						// Without line wrapping, the display order decides whether the modified content is output
						boolean outputCurrent = displayOrder == DisplayOrder.AFTER_ON_LEFT;
						return new NonWrappedDiffVisitor(writer,
														 outputCurrent,
														 tabWidth,
														 prevColorer,
														 currColorer);
					}
					return new DiffTableDiffVisitor(writer,
													displayOrder,
													tabWidth,
													wrapStops,
													wrapLineInsert,
													prevColorer,
													currColorer);
				}

				public IDiffVisitor visitOverUnder()
				{
					return new OverUnderDiffVisitor(writer,
													displayOrder,
													tabWidth,
													wrapStops,
													wrapLineInsert,
													prevColorer,
													currColorer);
				}
			});

			// The filter wraps the chosen visitor and receives the lines of interest, the context
			// line count and the minimum of 10 lines to skip.
			if (skipUnchanged)
			{
				visitor = new LinesOfInterestFilter(visitor, linesOfInterest, numLinesContext, MIN_LINES_TO_SKIP);
			}

			new DiffEmitter(beforeSource, currentSource, prevLines, currLines, diffs, startCurrLine, startPrevLine, maxLines).emitDiffs(visitor);
			writer.flush();
			// The HTML is built from the writer's markup of the source content and wrapped as
			// trusted without further escaping.
			return SafeHtmlUtils.fromTrustedString(buffer.toString());
		}

		/**
		 * Renders a single version as numbered HTML rows, using the same cache, colouring and
		 * wrapping rules as buildDiff but with no diff.
		 */
		public SafeHtml buildTextContent(Version version, Charset charset, boolean syntaxColoring,
				boolean wrapLines, int tabWidth) throws IOException
		{
			IContentSource source = VersionContentSourceFactory.createContentSource(version, charset);
			ParseLinesCache parseLinesCache = CodeCollaborator.getInstance().getParseLinesCache();
			List<ParsePoint> lines = parseLinesCache.getLines(source);

			final SgmlStringReplacerRecipe colorer;
			if (syntaxColoring)
			{
				SyntaxColoringHtmlCache syntaxColorCache = CodeCollaborator.getInstance().getSyntaxHighlightCache();
				colorer = syntaxColorCache.getColorRecipe(source, lines);
			}
			else
			{
				colorer = new SgmlStringReplacerRecipe();
			}

			StringWriter buffer = new StringWriter();
			Browser browser = Browser.fromRequest(getThreadLocalRequest());
			final HtmlWriter writer = new HtmlWriter(buffer, browser);
			int wrapStops = wrapLines ? 40 : 0;
			String wrapLineInsert = browser.getZeroWidthSpace();
			for (int line = 0; line < lines.size(); ++line)
			{
				String markup = CodeMarkupUtils.getFullMarkup(
						colorer, lines.get(line), source, tabWidth, wrapStops, wrapLineInsert);

				// Row IDs and displayed numbers are one-based: list index 0 becomes row "l1" with
				// number 1.
				HtmlMarkupDiffVisitorBase.emitRowStart(writer, "l" + (line + 1), HtmlMarkupDiffVisitorBase.RowType.DIFF);
				HtmlMarkupDiffVisitorBase.emitCell(writer, HtmlMarkupDiffVisitorBase.CellType.MARGIN, "");
				HtmlMarkupDiffVisitorBase.emitCell(writer, HtmlMarkupDiffVisitorBase.CellType.LINE_NUMBER_LEFT, Integer.toString(line + 1));
				HtmlMarkupDiffVisitorBase.emitCell(writer, HtmlMarkupDiffVisitorBase.CellType.TEXT, markup);
				HtmlMarkupDiffVisitorBase.emitRowEnd(writer);
			}

			writer.flush();
			return SafeHtmlUtils.fromTrustedString(buffer.toString());
		}

		/**
		 * Records a pending save in the session under "save-request-" plus the changelist ID, so
		 * ID 42 uses "save-request-42". If the request is never completed, removing the entry
		 * deletes the changelist.
		 */
		public void createSaveChangelistRequest(User user, Review review, Changelist changelist)
		{
			SaveChangelistRequest req = new SaveChangelistRequest(user.getId(), review.getId(), changelist.getId());
			getThreadLocalRequest().getSession().setAttribute(SAVE_REQUEST + "-" + changelist.getId(), req);
		}

		/**
		 * Marks the save as done, so later removal of the session entry leaves the changelist in
		 * place. An unknown ID is ignored.
		 */
		public void completeChangelistRequest(int changelistId)
		{
			SaveChangelistRequest req =
				(SaveChangelistRequest)getThreadLocalRequest().getSession().getAttribute(SAVE_REQUEST + "-" + changelistId);
			if (req != null)
			{
				req.complete();
			}
		}

		/**
		 * Deletes the pending changelist at once and then marks the request complete, so
		 * valueUnbound does not try to delete it again.
		 */
		public void cancelChangelistRequest(int changelistId)
		{
			HttpServletRequest httpRequest = getThreadLocalRequest();
			SaveChangelistRequest req =
				(SaveChangelistRequest)httpRequest.getSession().getAttribute(SAVE_REQUEST + "-" + changelistId);
			if (req != null)
			{
				req.removePendingChangelist(CollabReusable.getEngine(httpRequest));
				req.complete();
			}
		}

		/**
		 * Returns true only while a request for this ID exists in the session and is still
		 * pending.
		 */
		public boolean isValidSaveChangelistRequest(int changelistId)
		{
			SaveChangelistRequest req =
				(SaveChangelistRequest)getThreadLocalRequest().getSession().getAttribute(SAVE_REQUEST + "-" + changelistId);
			if (req != null)
			{
				return req.isValid(changelistId);
			}

			return false;
		}
	}

	/**
	 * Session attribute tracking a changelist created before a save finished. The container calls
	 * valueUnbound when the attribute is removed or replaced or the session ends, and at that
	 * point a still-pending changelist is deleted.
	 */
	static class SaveChangelistRequest implements HttpSessionBindingListener 
	{
		int userId;
		int reviewId;
		int changelistId;
		/**
		 * Starts out true. complete() clears it, and deletion happens only while it is set.
		 */
		boolean pending = true;
		
		SaveChangelistRequest(int userId, int reviewId, int changelistId)
		{
			this.userId = userId;
			this.reviewId = reviewId;
			this.changelistId = changelistId;
		}
		
		public void valueBound(HttpSessionBindingEvent event) 
		{
			// nothing to do with this
		}

		/**
		 * Runs at most one deletion, because pending is cleared after the first one. The engine is
		 * taken from the recorded user.
		 */
		public void valueUnbound(HttpSessionBindingEvent event) 
		{
			if (pending)
			{
				User user = CollabReusable.getEngineUser(userId);
				LOG.warn("Removing pending changelist " + changelistId + " for review " + reviewId + " for " + user.getLogin());
				removePendingChangelist(user.getEngine());
				pending = false;
			}
		}

		/**
		 * Deletes every version of the changelist and then the changelist itself, and saves.
		 * Nothing happens if the changelist no longer exists.
		 */
		void removePendingChangelist(Engine engine)
		{
			Changelist changelist = engine.loadEngineObjectById(Changelist.class, changelistId);
			if (changelist != null)
			{
				for (Version v : changelist.getVersions())
				{
					v.delete();
				}
				changelist.delete();
				engine.saveAll();
			}
		}
		
		/**
		 * Checks both the pending flag and that the ID matches the one this request was created
		 * for.
		 */
		boolean isValid(int changelistId)
		{
			return pending && this.changelistId == changelistId;
		}
		
		void complete()
		{
			this.pending = false;
		}
	}

	/**
	 * When the client sends the debug header, attaches a thread-local log handler for the call so
	 * server log records go into the session's client log, tagged with the client's alignment
	 * marker.
	 */
	private class LoggingInvocationHandler extends DelegatingInvocationHandler
	{
		@Override
		public Object invoke(Object proxy, Method method, Object[] args) throws Throwable
		{
			HttpServletRequest request = getThreadLocalRequest();

			DelegatingHandler o = null;
			long startTime = 0;
			if (request.getHeader("X-SmartBear-Debug") != null)
			{
				// The marker defaults to -1 when the header is missing or cannot be parsed as an
				// integer.
				final int logAlignmentMarker =
					NumberUtils.parseInteger(request.getHeader("X-SmartBear-LogAlignmentMarker"), -1);

				final ClientLogHandler clientLogHandler = getClientLogHandler();
				o = new DelegatingHandler(clientLogHandler)
				{
					@Override
					public void publish(LogRecord record)
					{
						// Server records are published through publishServer with the marker, so
						// they sit beside the client records that share it.
						clientLogHandler.publishServer(record, logAlignmentMarker);
					}
				};
			}
			try
			{
				if (o != null)
				{
					ThreadLocalHandlerLog.addThreadLocalHandler(o);
					startTime = System.currentTimeMillis();
				}
				return super.invoke(proxy, method, args);
			}
			catch (InvocationTargetException e)
			{
				// Unwraps reflective failures so the exception the implementation threw is what
				// propagates up the chain.
				throw e.getTargetException();
			}
			finally
			{
				if (o != null)
				{
					// For a 1500 ms call, the unpadded pattern gives "0 minutes, 1 seconds, 500
					// milliseconds". The handler is removed in finally, so it never leaks onto the
					// pooled thread.
					long time = System.currentTimeMillis() - startTime;
					LOG.trace("Spent a total of "
							+ DurationFormatUtils.formatDuration(time,
								"m' minutes, 's' seconds, 'S' milliseconds'", false)
							+ " servicing API call");
					ThreadLocalHandlerLog.removeThreadLocalHandler(o);
				}
			}
		}
	}

	@Override
	protected void checkPermutationStrongName() throws SecurityException
	{
		// Setting the system property 'com.welvitro.ignore.gwt.strong.name' to a non-empty value skips the check
		if (StringUtils.equalsIgnoreCase("", System.getProperty("com.welvitro.ignore.gwt.strong.name","")))
		{
			super.checkPermutationStrongName();
		}
	}

	/**
	 * Measures the rest of the chain and reports it to the client in milliseconds as a response
	 * header. The header is set even when the call throws.
	 */
	private class TimingInvocationHandler extends DelegatingInvocationHandler
	{
		@Override
		public Object invoke(Object proxy, Method method, Object[] args)
				throws Throwable
		{
			long startTime = System.currentTimeMillis();
			try
			{
				return super.invoke(proxy, method, args);
			}
			finally
			{
				long endTime = System.currentTimeMillis();
				getThreadLocalResponse().setHeader("X-SmartBear-ServerProcessingTime",
						Long.toString(endTime - startTime));
			}
		}
	}
}
