/*
 * Connects the client to the server over XML-RPC and handles login and logout, turning low-level
 * failures into typed client exceptions. The Engine path builds a config, optionally adding the
 * stored login ticket as a header. It makes a first server call to check build compatibility both
 * ways, then records licensed features and disables SCM systems the license lacks. The
 * raw-interface path returns a dynamic proxy. Each call through the proxy builds a fresh XML-RPC
 * interface, caches any login ticket the server returns, and on rejected credentials asks the user
 * for a new password and retries. getConnectionExceptionIfRecognized maps transport errors to
 * specific connectivity exceptions for both paths.
 */
package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.ccollab.datamodel.DataModelException;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.DatabaseCondition;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.xmlrpc.IXmlRpcCollabII;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientConfig;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientEngineImplementation;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientFactory;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.collections.Pair;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.URIUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.io.InputStream;
import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;
import java.lang.reflect.UndeclaredThrowableException;
import java.net.ConnectException;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

import org.apache.commons.httpclient.Header;
import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpMethodBase;
import org.apache.commons.httpclient.methods.GetMethod;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.xmlrpc.XmlRpcException;
import org.apache.xmlrpc.client.XmlRpcHttpTransportException;
import org.apache.xmlrpc.common.XmlRpcNotAuthorizedException;

/**
 * Utility methods to make server connections and logins
 */
public final class LoginUtils
{
	private final static Log LOG = LogFactory.getLog( LoginUtils.class );
	private final static String MESSAGE_PROMPT_COLLAB_URL = "Please enter the URL to the " +
		Product.current.getProductName() + " Server";

	/**
	 * Only static methods are offered, so instances are never created.
	 */
	private LoginUtils()
	{
	}

	/**
	 * Prompts the user to enter a url.
	 * @param clientInterface  the client interface used to prompt the user
	 * @param defaultUrl  may be null
	 * @return  the url entered by the user
	 */
	public static URL askForUrl(ICollabClientInterface clientInterface, URL defaultUrl)
		throws CollabClientAskIOException, CollabClientServerConnectivityException, CollabClientInvalidInputException
	{
		// The default URL is passed as text so the prompt can show it for the user to accept.
		String userInputUrlString = clientInterface.askUser( MESSAGE_PROMPT_COLLAB_URL, ObjectUtils.toString(defaultUrl) );
		// Empty or whitespace-only input ends the prompt with a NO_URL connectivity error rather
		// than an invalid-input error.
		if ( StringUtils.isBlank(userInputUrlString) )
		{
			throw new CollabClientServerConnectivityException(
				CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, 
				"No " + Product.current.getProductName() + " Server URL specified");
		}
		URL userInputUrl;
		try
		{
			// Both the URL constructor and validateUrl can throw MalformedURLException, and either
			// case becomes an invalid-input exception carrying the text the user typed.
			userInputUrl = new URL(userInputUrlString);
			URIUtils.validateUrl( userInputUrl );
		}
		catch ( MalformedURLException e )
		{
			throw new CollabClientInvalidInputException( "Invalid URL '" + userInputUrlString + "': " + e.getMessage(), e );
		}
		LOG.debug("user input url '" + userInputUrl.toExternalForm() + "'");
		return userInputUrl;
	}



	/**
	 * Fails fast with NO_URL when the config has no URL, and otherwise only logs the connection
	 * target. It does not contact the server.
	 */
	private static void checkConnectionSettings (XmlRpcClientConfig config) throws CollabClientServerUrlConnectionException
	{
		// This basic server check does not yet test for communication with a valid collab server url.
		if (null == config.getUrl())
		{
			throw new CollabClientServerUrlConnectionException(
				CollabClientServerConnectivityException.ConnectionErrorType.NO_URL,
				"No url specified.",  "You must configure a url for " + Product.current.getProductName()
			);
		}

		// The password itself is never logged, only whether it is blank.
		LOG.debug("connecting to server with url='" + config.getUrl() + "' " +
			"user='" + config.getUsername() + "' " +
			"password='" + (StringUtils.isBlank(config.getPassword()) ? "(blank)" : "(non-blank password)" ) + "'");
	}

	/**
	 * Uses the build rule in DataModelUtils, and puts the server's minimum client build into the
	 * OLD_CLIENT message.
	 */
	private static void checkClientBuildHighEnough(Engine engine) throws CollabClientIncompatibleVersionException
	{
		if ( !DataModelUtils.isClientBuildHighEnough( engine ) )
		{
			final String message =	"This " + Product.current.getProductName() +
				" client is too old.  This server requires a minimum " + Product.current.getProductName() + 
				" Client build of " + engine.getMinimumJavaClientBuild();
			throw new CollabClientIncompatibleVersionException( 
				CollabClientServerConnectivityException.ConnectionErrorType.OLD_CLIENT, message );
		}
	}

	/**
	 * Mirror of the client check, and reports the product's own minimum server build in the
	 * OLD_SERVER message.
	 */
	private static void checkServerBuildHighEnough (Engine engine) throws CollabClientIncompatibleVersionException
	{
		if ( !DataModelUtils.isServerBuildHighEnough( engine ) )
		{
			final String message =	"This " + Product.current.getProductName() +
				" Server build is too old.  This client requires minimum " + Product.current.getProductName() + " Server build of " +
				Product.current.getMinimumJavaServerBuild();
			throw new CollabClientIncompatibleVersionException( 
				CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, message );
		}
	}




	/**
	 * Establishes connection to the Collaborator server by constructing the
	 * <code>Engine</code> object with a newly created instance of
	 * <code>XmlRpcClientEngineImplementation</code>.
	 *
	 * <p>Given a config, this method attempts to establish an engine connection
	 * with Collaborator.
	 *
	 * @param config  config to use for connection to the Collaborator server
     * @return  an Engine used to make server calls
	 * @throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException
	 */
	private static Engine establishEngineConnection(XmlRpcClientConfig config)
		throws CollabClientServerConnectivityException, 
			CollabClientServerUrlConnectionException,
			CollabClientIncompatibleVersionException,
			CollabClientLoginCredentialsInvalidException
	{
		// Declared outside the try so both catch blocks can close a partly built engine.
		Engine engine = null;
		try
		{
			// check config
			checkConnectionSettings (config);

			// create engine
			final String serviceName = "ccollab4";
			// Every Engine connection in this class uses the "ccollab4" service name, and logout
			// repeats it.
			XmlRpcClientEngineImplementation xmlRpcClient = new XmlRpcClientEngineImplementation( serviceName, config );
			engine = new Engine(xmlRpcClient, xmlRpcClient.getLargeContentStore());

			// establish connection (a first call to the server)
			checkServerBuildHighEnough(engine);
			// The server-build check just above is the first call that reaches the server, so it
			// must run before the client check or any feature calls.
			checkClientBuildHighEnough(engine);

			// Features must be stored before setSupportedScms, which reads them back through
			// Product.getFeatures().
			Product.setFeatures(xmlRpcClient.getLicensedFeatures());
			Product.current.setCachedServerVersion(xmlRpcClient.getServerBuild());

			setSupportedScms();

			if (LOG.isDebugEnabled())
			{
				LOG.debug("Connected to server build " + engine.getServerBuild());
			}

			return engine;
		}
		catch (CollabClientIncompatibleVersionException e)
		{
			// Version mismatches are rethrown unchanged after closing the engine, so callers see
			// OLD_SERVER or OLD_CLIENT rather than a generic error.
			if (engine != null)
			{
				engine.close( false );
			}
			throw e;
		}
		catch(Throwable t)
		{
			if (engine != null)
			{
				engine.close( false );
			}
			// analyze can throw a more specific exception for the failure; only if it returns
			// normally is the failure wrapped as an "Unexpected Error" with no error type.
			ClientExceptionExpert.analyze(config, t);
			throw new CollabClientServerConnectivityException(null, "Unexpected Error: " + t.getMessage(), t);
		}
	}

	/**
	 * Establishes a connection with a Collaborator server, using the stored
	 * login ticket if there is one.
	 *
     * @return  an Engine used to make server calls
	 * @throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException
	 */
	public static Engine establishEngineConnection(IGlobalOptions options, ICollabClientInterface clientInterface)
		throws CollabClientServerConnectivityException,
			CollabClientServerUrlConnectionException,
			CollabClientIncompatibleVersionException,
			CollabClientLoginCredentialsInvalidException
	{
		// The stored login ticket, if any, is sent as an authentication header so an earlier login
		// can be reused.
		final XmlRpcClientConfig config = new XmlRpcClientConfig(options)
			.setClientInterface ( clientInterface );

		final String loginTicketId = ConfigUtils.getLoginTicketId();
		if (StringUtils.isNotBlank(loginTicketId))
		{
			config.addHeader("WWW-authenticate CodeCollabTicket", loginTicketId);
		}

		return establishEngineConnection( config );
	}

	/**
	 * Force establishing a ticket-less server connection.
	 *
     * @return  an Engine used to make server calls
	 * @throws CollabClientIncompatibleVersionException
     * @throws CollabClientServerUrlConnectionException
	 */
	public static Engine establishEngineConnectionTicketless(IGlobalOptions options,
		ICollabClientInterface userConfirmation) 
		throws CollabClientServerConnectivityException, 
		CollabClientServerUrlConnectionException,
		CollabClientIncompatibleVersionException,
		CollabClientLoginCredentialsInvalidException
	{
		// Same as the ticket-using overload but never adds the ticket header, so authentication
		// rests on the options alone.
		final XmlRpcClientConfig config = new XmlRpcClientConfig(options)
			.setClientInterface ( userConfirmation );

		return establishEngineConnection( config );
	}

	/**
	 * Disables every SCM system whose token is absent from the licensed features' supported SCM
	 * tokens.
	 */
	private static void setSupportedScms()
	{
		final IFeatures features = Product.getFeatures();
		final List<IScmSystem> toDisable = new ArrayList<IScmSystem>();
		for (IScmSystem scmSystem : ScmUtils.SCMS)
		{
			if (!features.getSupportedScmTokens().contains(scmSystem.getToken()))
			{
				toDisable.add(scmSystem);
			}
		}
		// Disabling happens in a second pass, only after the scan over ScmUtils.SCMS has finished.
		for (IScmSystem scmSystem : toDisable)
		{
			ScmUtils.disableScmSystem(scmSystem);
		}
	}

	/**
	 * Establishes connection to Collaborator and authenticates the current user
	 * credentials contained in the given options using
	 * {@link #establishEngineConnection(IGlobalOptions, ICollabClientInterface)}.
	 * This method can also be used for subsequent re-logins.
     * @return  user requested by the given options
	 * @throws CollabClientUserDoesNotExistException
     * @throws CollabClientLoginCredentialsInvalidException
     * @throws CollabClientServerUrlConnectionException
	 */
	public static User login(IGlobalOptions options, ICollabClientInterface client)
		throws CollabClientServerUrlConnectionException,
		CollabClientIncompatibleVersionException,
		CollabClientServerConnectivityException,
		CollabClientUserDoesNotExistException, 
		CollabClientLoginCredentialsInvalidException
	{
		// Connection and version errors propagate before any user lookup happens.
		Engine engine = establishEngineConnection( options, client );

		User user = null;
		try
		{
			user = authenticateUser( engine, options.getUrl(), options.getUser() );
			return user;
		}
		finally
		{
			// The engine is closed only when authentication failed. On success the caller owns the
			// engine returned through the user.
			if (user == null && engine != null)
			{
				engine.close( false );
			}
		}
	}

	/**
	 * Does nothing when no login ticket is stored. Otherwise it makes one server call carrying the
	 * ticket plus an invalidate header.
	 */
	public static void logout(IGlobalOptions options)
		throws CollabClientServerUrlConnectionException,
		CollabClientIncompatibleVersionException,
		CollabClientServerConnectivityException,
		CollabClientUserDoesNotExistException
	{
		// defaultString turns a missing ticket into an empty string, which isNotBlank then
		// rejects.
		final String loginTicketId = StringUtils.defaultString(ConfigUtils.getLoginTicketId());

		if (StringUtils.isNotBlank(loginTicketId))
		{
			final XmlRpcClientConfig config = new XmlRpcClientConfig(options)
				.setClientInterface ( new NullClient() );
			config.addHeader("WWW-authenticate CodeCollabTicket", loginTicketId);
			// The ticket is sent both to authenticate this request and to mark it for
			// invalidation.
			config.addHeader("WWW-invalidate CodeCollabTicket", loginTicketId);
			checkConnectionSettings (config);
			XmlRpcClientEngineImplementation xmlRpcClient = 
				new XmlRpcClientEngineImplementation("ccollab4", config);
			Engine engine = new Engine(xmlRpcClient, xmlRpcClient.getLargeContentStore());
			try
			{
				// Serves as the request that carries the headers, and its build check result is
				// secondary here.
				checkServerBuildHighEnough(engine);
			}
			catch(DataModelException e)
			{
				// This is expected to be an invalid ticket exception.
				try
				{
					// A credentials-invalid outcome is swallowed, because the ticket is being
					// discarded anyway.
					ClientExceptionExpert.analyze(config, e);
				}
				catch(CollabClientLoginCredentialsInvalidException e1)
				{
					// Pass.  We don't really care...
				}
			}
			finally
			{
				// Always closed, whether the call succeeded or failed.
				engine.close( false );
			}
		}
	}

	/**
	 * Builds the factory that wrapRawXmlRpc calls on every proxied request. Each call creates a
	 * new config and interface from the given options and client.
	 */
	private static Function<Pair<IGlobalOptions, ICollabClientInterface>, IXmlRpcCollabII>
		funcCreateXmlRpcInterface()
	{
		return new Function
			<Pair<IGlobalOptions, ICollabClientInterface>, IXmlRpcCollabII>()
		{
			public IXmlRpcCollabII apply (
				Pair<IGlobalOptions, ICollabClientInterface> input)
			{
				// Because the client info can change with each request and equals is not 
				// implemented on these objects, just create a new interface on every request.
				final IGlobalOptions options = input.getA();
				final ICollabClientInterface clientInterface = input.getB();

				final XmlRpcClientConfig config = new XmlRpcClientConfig(options)
					.setClientInterface(clientInterface);

				final String loginTicketId = ConfigUtils.getLoginTicketId();
				if (StringUtils.isNotBlank(loginTicketId))
				{
					config.addHeader("WWW-authenticate CodeCollabTicket", loginTicketId);
				}

				// The hook runs on each HTTP response and returns nothing. It only inspects the
				// ticket header.
				config.setProcessHttpResponse(new Function<HttpMethodBase, Object>()
				{
					public Void apply ( HttpMethodBase method )
					{
						final Header loginTicketHeader = method.getResponseHeader("WWW-authenticate CodeCollabTicket");
						if (null == loginTicketHeader || null == loginTicketHeader.getValue())
						{
							return null;
						}

						final String loginTicketId = loginTicketHeader.getValue();
						if (StringUtils.isNotBlank(loginTicketId))
						{
							LOG.debug("Login ticket received from server.");
							// A non-blank ticket from the server is cached on Product.current.
							// Missing or blank headers leave the cache as it is.
							Product.current.setCachedLoginTicketId(loginTicketId);
						}

						return null;
					}
				});

				// The interface is bound to the "ccollab-ii" handler name through the factory's
				// XML-RPC client.
				final IXmlRpcCollabII rawClient = 
					XmlRpcClientFactory.getInstance(
						IXmlRpcCollabII.class, XmlRpcClientFactory.getXmlRpcClient(config), "ccollab-ii"
					);
				
				return rawClient;
			}
		};
	}

	/**
	 * Returns a proxied raw interface and the server build number as a pair, after checking
	 * versions in both directions and applying licensed features.
	 */
	public static Pair<IXmlRpcCollabII, Integer> getXmlClient
		( IGlobalOptions options, ICollabClientInterface clientInterface)
		throws CollabClientServerConnectivityException,
			   CollabClientIncompatibleVersionException
	{
		if (options.getUrl() == null)
		{
			// Checked here because the proxy would only discover a missing URL on its first call.
			throw new CollabClientServerUrlConnectionException(
				CollabClientServerConnectivityException.ConnectionErrorType.NO_URL,
				"No URL specified.",  "You must configure a URL for " + Product.current.getProductName()
			);
		}

		// Create interface and verify server and client are high enough.
		IXmlRpcCollabII client = 
			wrapRawXmlRpc(funcCreateXmlRpcInterface(), IXmlRpcCollabII.class, options, clientInterface);
		
		// First call through the proxy, so it may already trigger the password retry prompts.
		final int serverBuild = client.getServerBuild ();

		// Example: a minimum server build of 9000 against a reported build of 8500 fails with
		// OLD_SERVER.
		if (Product.current.getMinimumJavaServerBuild() > serverBuild)
		{
			final String message = 
				"This " + Product.current.getProductName() +
				" Server build is too old.  This client requires minimum " + 
				Product.current.getProductName() + " Server build of " +
				Product.current.getMinimumJavaServerBuild();
			throw new CollabClientIncompatibleVersionException(
				CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, 
				message
			);
		}

		// getMinimumClientBuild is a separate server call made through the proxy.
		if (Product.current.getProductBuild() < client.getMinimumClientBuild())
		{
			final String message =	"This " + Product.current.getProductName() + 
				" client is too old.  This server requires a minimum " + 
				Product.current.getProductName() + " Client build of " + 
				client.getMinimumClientBuild();
			throw new CollabClientIncompatibleVersionException(
				CollabClientServerConnectivityException.ConnectionErrorType.OLD_CLIENT, 
				message
			);
		}

		// The server's feature dictionary is layered over the current features rather than
		// replacing them outright.
		Product.setFeatures(
			DataModelUtils.getDictionaryBackedFeatures(
				client.getLicensedFeatures(), 
				Product.getFeatures()
			)
		);
		// Runs after the features above are stored, since it reads them back.
		setSupportedScms();

		return Pair.of(client, serverBuild);
	}

	/**
	 * Returns a proxy implementing clazz. Each method call is replayed against an object that
	 * function builds fresh for that call. Checked failures from the setup are rethrown through
	 * rethrow.
	 */
	private static <I> I wrapRawXmlRpc(
		final Function<Pair<IGlobalOptions, ICollabClientInterface>, I> function,
		final Class<I> clazz,
		final IGlobalOptions options, 
		final ICollabClientInterface clientInterface)
	{
		try
		{
			// retry is computed as maxAttempts > count, with the count incremented afterwards.
			// Counts 0, 1 and 2 pass and 3 fails, so a call can prompt at most three times and
			// make four attempts in total.
			final int maxAttempts = 3;

			// The password lives across all calls on this proxy, so a corrected password is reused
			// by later calls too.
			final ClosureReturn<String> password = ClosureReturn.create();
			password.set(options.getPassword());

			return (I)Proxy.newProxyInstance( 
				LoginUtils.class.getClassLoader(), new Class[] { clazz }, new InvocationHandler()
					{
						public Object invoke(Object proxy, Method method, Object[] args) 
							throws Throwable
						{
							boolean retry = true;
							int authRetryAttemptNum = 0;

							while (retry)
							{
								try
								{
									// The caller's options are copied and never modified. Only the
									// copy receives the current password.
									final ISettableGlobalOptions settableOptions = GlobalOptions.copy(options);

									settableOptions.setPassword( password.get() );

									final I proxied = 
										function.apply(Pair.of(settableOptions, clientInterface));

									final Object result = method.invoke(proxied, args);

									// A non-zero count means an earlier attempt was rejected, so
									// the client is told the new password worked.
									if (0 != authRetryAttemptNum)
									{
										// We succeeded with an updated password so let the 
										// ICollabClientInterface client know.
										clientInterface.handleAuthorizationResponse
											( new AuthorizationResponseInfo()
												.setIsSuccess(true)
												.setPassword (password.get()) );
									}

									return result;
								}
								catch (InvocationTargetException tbl)
								{
									// Unwraps the reflective wrapper and maps the real cause. null
									// means the cause was not recognized.
									final CollabClientServerConnectivityException connectionException = 
										getConnectionExceptionIfRecognized(tbl.getTargetException(), options);

									if (connectionException instanceof CollabClientLoginCredentialsInvalidException)
									{
										// Post-increment: the comparison uses the count before
										// this failure is added.
										retry = maxAttempts > authRetryAttemptNum++;
										if (retry)
										{
											final String retryWithPassword = 
												clientInterface.askUserPassword(
													"Client credentials invalid.  Please supply a valid password."
												);

											// A null answer, as NullClient always gives, stops
											// retrying and the credentials exception is thrown
											// below.
											if (null != retryWithPassword)
											{
												password.set(retryWithPassword);
												continue;
											}
										}
									}

									// Recognized errors are thrown in their mapped form. Others
									// are rethrown as the underlying cause.
									if (null != connectionException)
									{
										throw connectionException;
									}

									// Just rethrow whatever this is.
									throw tbl.getCause();
								}
							}

							// Reached only if the loop exits without returning or throwing.
							throw new RuntimeException(
								"XmlRpc request returned unsuccesfully but no exception was thrown."
							);
						}
					}
			);
		}
		catch (Throwable t)
		{
			// Lets checked exceptions from proxy creation escape without being declared.
			throw rethrow(t);
		}
	}

	/**
	 * Unchecked generic cast: after erasure no cast happens, so any Throwable, including checked
	 * ones, is thrown as is.
	 */
	@SuppressWarnings("unchecked")
	private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T 
	{
		throw (T)thrown;
	}

	/**
	 * Example: a server URL with "/xmlrpc/secure" appended. A malformed result becomes an
	 * unchecked internal error.
	 */
	static URL getXmlRpcUrl (URL url)
	{
		try
		{
			return URIUtils.appendUrl(url, "/xmlrpc/secure");
		}
		catch (MalformedURLException mue)
		{
			throw new RuntimeException("Internal error - could not build URL", mue);
		}
	}

	/**
	 * Authenticates a user with the server.  If user was found, return a corresponding User object,
	 * otherwise throw a CollabClientUserDoesNotExistException.
	 */
	public static User authenticateUser(Engine engine, URL url,
		String login) throws CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException
	{
		LOG.debug( "Loading user: " + login );
		try
		{
			final User user = engine.userByLogin( login );
			// A lookup that finds no user is reported as a missing user, not as null.
			if ( user == null )
				throw new CollabClientUserDoesNotExistException( login );
			return user;
		}
		catch ( DataModelException dme )
		{
			final Throwable cause = dme.getCause();
			if ( cause instanceof XmlRpcException )
			{
				final XmlRpcException xre = (XmlRpcException) cause;
				// Only the exact server message "Not authorized" becomes a credentials error.
				// Other XML-RPC failures rethrow the original DataModelException.
				if ( "Not authorized".equals( xre.getMessage() ) )
					throw new CollabClientLoginCredentialsInvalidException(login);
				throw dme;
			}
			else
				throw dme;
		}
	}

	/**
	 * {@code wrappedTbl} should be an UndeclaredThrowableException as thrown from a proxy.
	 */
	static CollabClientServerConnectivityException getConnectionExceptionIfRecognized(
		Throwable wrappedTbl, final IGlobalOptions options)
	{
		// Peels off at most one proxy wrapper and then one XmlRpcException. Each step keeps the
		// current throwable when it has no cause.
		if ( wrappedTbl instanceof UndeclaredThrowableException)
		{
			wrappedTbl = 
				(Throwable)ObjectUtils.defaultIfNull( wrappedTbl.getCause(), wrappedTbl );
		}

		// seems like these always wrapped in an XmlRpcException so go past that.
		if ( wrappedTbl instanceof XmlRpcException )
		{
			wrappedTbl = (Throwable)ObjectUtils.defaultIfNull( wrappedTbl.getCause(), wrappedTbl );
		}

		final Throwable tbl = wrappedTbl;

		if ( tbl instanceof ConnectException )
		{
			return new CollabClientServerConnectivityException(
				CollabClientServerConnectivityException.ConnectionErrorType.
					ACCESSED_SERVER_MACHINE_BUT_COLLAB_SERVER_NOT_RUNNING,
				"Could not connect to server: " + tbl.getMessage(), tbl);
		}
		else if ( tbl instanceof UnknownHostException )
		{
			String unknownHost = tbl.getMessage();
			// The unknown host name from the message decides the type. A match with the server URL
			// host gives a server host error, a match with the proxy host gives a proxy error, and
			// anything else gives a generic host error.
			if ( StringUtils.equals( unknownHost, options.getUrl().getHost() ) )
				return new CollabClientServerUrlConnectionException(
					CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
					unknownHost, Product.current.getProductName() + "URL is unknown host", tbl);
			else if ( StringUtils.equals( unknownHost, options.getServerProxyHost() ) )
				return new CollabClientServerUrlConnectionException(
					CollabClientServerConnectivityException.ConnectionErrorType.PROXY_SERVER_HOST_NOT_FOUND,
					unknownHost, "Proxy server host is unknown", tbl);
			else
				return new CollabClientServerConnectivityException(
					CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
					"Unknown host: " + unknownHost, tbl);
		}
		else if ( tbl instanceof XmlRpcNotAuthorizedException )
		{
			DatabaseCondition databaseCondition = null;
			try
			{
				// A plain GET to the server URL reads a response header, named after the
				// DatabaseCondition class, that tells a real bad login apart from a database
				// problem.
				final HttpClientConfig httpConfig = new HttpClientConfig(options);
				final HttpClient httpClient = HttpClientFactory.getHttpClient(httpConfig);
				final GetMethod method = new GetMethod(options.getUrl().toExternalForm());
				try
				{
					httpClient.executeMethod(method);
					databaseCondition = DatabaseCondition.valueOf(
						method.getResponseHeader(DatabaseCondition.class.getName()).getValue()
					);
				}
				finally
				{
					// Releases the connection even when the header is missing or the request
					// fails.
					method.releaseConnection();
				}
			}
			catch(Throwable t)
			{
				// The important thing here is we'll default to the log in bad credentials as we
				// WILL get here if we get a net error on the http get request.
				LOG.debug("Error reading database condition", t);
			}

			// With no readable condition, for example when the header is absent and getValue
			// fails, it falls back to READY and so reports invalid credentials.
			databaseCondition = 
				(DatabaseCondition)ObjectUtils.defaultIfNull(databaseCondition, DatabaseCondition.READY);

			return databaseCondition.accept( 
				new DatabaseCondition.IDatabaseConditionVisitor<CollabClientServerConnectivityException>()
				{
					// A non-applicable condition is treated the same as a ready database.
					public CollabClientServerConnectivityException visitNotApplicable()
					{
						return visitReady();
					}

					public CollabClientServerConnectivityException visitNotAvailable()
					{
						return new CollabClientServerConnectivityException(
							CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NOT_AVAILABLE,
							"Server database not available.  Possible causes include: " +
							"Database not running, network connection severed, database access " +
							"misconfiguration.",
							tbl
						);
					}

					public CollabClientServerConnectivityException visitNotInitialized()
					{
						return new CollabClientServerConnectivityException(
							CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NOT_INITIALIZED,
							"Server database not initialized.",
							tbl
						);
					}

					public CollabClientServerConnectivityException visitNeedsUpgrade()
					{
						return new CollabClientServerConnectivityException(
							CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NEEDS_UPGRADE,
							"Server database needs to be upgraded.",
							tbl
						);
					}

					public CollabClientServerConnectivityException visitNeedsUpgradeButNotLicensed()
					{
						return new CollabClientServerConnectivityException(
							CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NEEDS_UPGRADE_BUT_NOT_LICENSED,
							"Server database needs to be upgraded, but not licensed.",
							tbl
						);
					}

					// Only with a usable database does an authorization failure mean bad
					// credentials for the configured user.
					public CollabClientServerConnectivityException visitReady()
					{
						return new CollabClientLoginCredentialsInvalidException(
							options.getUser()
						);
					}
				}
			);
		}
		else if ( tbl instanceof IllegalStateException && 
				  StringUtils.defaultString(tbl.getMessage()).startsWith("unsupported protocol:") )
		{
			// Message prefix "unsupported protocol:" marks a URL scheme the client cannot handle.
			return new CollabClientServerConnectivityException(
				CollabClientServerConnectivityException.ConnectionErrorType.UNSUPPORTED_PROTOCOL,
				tbl.getMessage()
			);
		}
		else if ( tbl instanceof XmlRpcException && StringUtils.defaultString(tbl.getMessage()).startsWith("No such handler:") )
		{
			// A missing handler means either a non-server URL or an older server. A
			// check.properties file beside the URL decides which, and any error reading it leaves
			// nonce as null.
			String nonce = null;
			try
			{
				final Properties checkProps = new Properties();
				final InputStream checkStream = URIUtils.appendUrl(options.getUrl(), "check.properties")
					.openStream();
				try
				{
					checkProps.load(checkStream);
				}
				finally
				{
					checkStream.close();
				}
				nonce = checkProps.getProperty("nonce");
			}
			catch(Throwable t)
			{
				// ignore...
			}

			// A matching nonce means the URL is this product's server but one that lacks this
			// handler, so it is reported as OLD_SERVER.
			if ("e28062d01e4c2707f6433397985b19bf".equals(nonce))
			{
				return new CollabClientIncompatibleVersionException(
					CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER,
					Product.current.getProductName() + " Server is incompatible with this client " +
					"(probably too old)", 
					tbl
				);
			}
			
			// Without the expected nonce, the URL is reported as not being a server of this
			// product at all.
			return new CollabClientServerConnectivityException(
				CollabClientServerConnectivityException.ConnectionErrorType.NOT_COLLAB_SERVER,
				"URL does not appear to be a " + Product.current.getProductName() + 
				" server: " + tbl.getMessage(), tbl
			);
		}
		else if ( tbl instanceof XmlRpcHttpTransportException )
		{
			final XmlRpcHttpTransportException httpException = 
				(XmlRpcHttpTransportException) tbl;
			// The HTTP status code and message are copied into the text shown to the user.
			return new CollabClientServerConnectivityException( 
				CollabClientServerConnectivityException.ConnectionErrorType.HTTP_ERROR_STATUS,
				"The server returned an error code (HTTP " + 
				httpException.getStatusCode() + "): " +
				httpException.getStatusMessage(), tbl );
		}

		// Unrecognized failures return null, and callers then rethrow or wrap the original
		// themselves.
		return null;
	}
}
