/*
 * Implements the "login" client command, which checks a connection to the server and saves
 * settings that work. When no argument is given, execute first tries the stored options. It then
 * prompts for any missing URL, user name or password, builds an Engine over XML-RPC with
 * establishEngineConnection and checks the password with authenticateUser. Only if both succeed
 * does it write url, user, password and the proxy settings through CommandSet.saveConfig. Proxy
 * settings travel through JVM-wide system properties, so they stay in effect for the rest of the
 * process.
 */
package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.commands.Command;
import com.welvitro.ccollab.client.commands.CommandSet;
import com.welvitro.ccollab.client.commands.ICommandDescriptor;
import com.welvitro.ccollab.client.commands.SimpleCommandDescriptor;
import com.welvitro.ccollab.datamodel.DataModelCommunicationException;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientEngineImplementation;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcLegacyClient;
import com.welvitro.util.LoggingUtils;
import com.welvitro.util.URIUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.util.Hashtable;
import java.util.Properties;
import java.util.logging.Level;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.xml.sax.SAXParseException;

public class CommandLogin extends Command {
	/**
	 * A null value means the argument was not given. execute fills url, user and password from
	 * prompts, so after it runs these fields hold the values that were saved.
	 */
	private URL url;
	private String user;
	private String password;

	/**
	 * Undocumented aliases for the proxy arguments; the getters for serverProxyHost and
	 * serverProxyPort fall back to them when the new field is null.
	 */
	@Deprecated
	private String legacyServerProxyHost;
	private String serverProxyHost;
	@Deprecated
	private String legacyServerProxyPort;
	private String serverProxyPort;

	/**
	 * The Ordering values 1 to 5 order the arguments as url, user, password, proxy host and proxy
	 * port. All are optional: a missing url, user or password is prompted for, and missing proxy
	 * values stay null.
	 */
	@Command.Argument
	@Command.Ordering(1)
	@ValidateBean.Optional
	@ValidateBean.Description("New URL to server")
	public void setUrl(URL url) {
		this.url = url;
	}

	public URL getUrl() {
		return url;
	}

	@Command.Argument
	@Command.Ordering(2)
	@ValidateBean.Optional
	@ValidateBean.Description("New username")
	public void setUser(String user) {
		this.user = user;
	}

	public String getUser() {
		return user;
	}

	@Command.Argument
	@Command.Ordering(3)
	@ValidateBean.Optional
	@ValidateBean.Description("New password")
	public void setPassword(String password) {
		this.password = password;
	}

	public String getPassword() {
		return password;
	}

	/**
	 * Bound under the name "server-proxy-host", but unlike setServerProxyHost it has no
	 * Command.Argument marker and is hidden from help.
	 */
	@ValidateBean.Optional
	@ValidateBean.Name("server-proxy-host")
	@ValidateBean.Description("Alias for server-proxy-host argument")
	@ValidateBean.Undocumented
	@Deprecated
	public void setLegacyServerProxyHost(String legacyServerProxyHost) {
		this.legacyServerProxyHost = legacyServerProxyHost;
	}
	@Deprecated
	public String getLegacyServerProxyHost() {
		return legacyServerProxyHost;
	}

	@ValidateBean.Optional
	@Command.Argument
	@Command.Ordering(4)
	@ValidateBean.Description("New proxy server URL")
	public void setServerProxyHost(String serverProxyHost) {
		this.serverProxyHost = serverProxyHost;
	}
	/**
	 * Returns the new value unless it is null, and otherwise the alias. For example,
	 * serverProxyHost null and legacyServerProxyHost "proxy1" gives "proxy1", while an empty
	 * string set on the new field wins over the alias.
	 */
	public String getServerProxyHost() {
		return StringUtils.defaultString( this.serverProxyHost, this.legacyServerProxyHost );
	}

	@ValidateBean.Optional
	@ValidateBean.Name("server-proxy-port")
	@ValidateBean.Description("Alias for server-proxy-port argument")
	@ValidateBean.Undocumented
	@Deprecated
	public void setLegacyServerProxyPort(String legacyServerProxyPort) {
		this.legacyServerProxyPort = legacyServerProxyPort;
	}
	@Deprecated
	public String getLegacyServerProxyPort() {
		return legacyServerProxyPort;
	}

	@ValidateBean.Optional
	@Command.Argument
	@Command.Ordering(5)
	@ValidateBean.Description("New proxy server port")
	public void setServerProxyPort(String serverProxyPort) {
		this.serverProxyPort = serverProxyPort;
	}
	/**
	 * Same fallback as getServerProxyHost, applied to the port.
	 */
	public String getServerProxyPort() {
		return StringUtils.defaultString( this.serverProxyPort, this.legacyServerProxyPort );
	}

	/**
	 * Registers this class under the command name "login" with short and long help text; the
	 * product name is read once, when the class is initialized.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
		CommandLogin.class,
		"login",
		"Verify and/or change connection to the server",
		"If no arguments are specified, this command will first try to use the existing configuration to connect to the " +
			Product.current.getProductName() + " Server.\n" +
			"\n" +
			"If the url, user, or password arguments are not specified, the user will be prompted " +
			"to supply the necessary configuration information.\n" +
			"\n" +
			"If the new configuration settings result in a valid connection to a " +
			Product.current.getProductName() + " Server, they will be saved to the configuration file."
	);

	@Override
	protected void execute(CollabClientConnection client, IProgressMonitor monitor) throws CollabClientException {
		IGlobalOptions options = client.getOptions();

		// The stored configuration is tried first only when no argument at all was given,
		// including either proxy alias. A CollabClientServerConnectivityException here, such as
		// the missing-url case, is logged and swallowed, but any other connection or
		// authentication failure propagates out of execute. Whether or not this check succeeds,
		// execution continues to the prompts below.
		if ( url == null && user == null && password == null &&
				getServerProxyHost() == null && getServerProxyPort() == null ) {
			// login to collab using old values

			client.logProgress("Trying to login with existing configuration");
			Engine engine = null;
			try {
				if ( options.getUrl() == null ) {
					throw new CollabClientServerConnectivityException("'url' has not been configured");
				}

				client.logProgress("Connecting to " + Product.current.getProductName() + " Server " + options.getUrl());
				engine = establishEngineConnection(options.getUrl(), options.getUser(), options.getPassword(),
						options.getServerProxyHost(), options.getServerProxyPort(), client.getClientInterface());
				User authenticatedUser = authenticateUser(engine, options.getUrl(), options.getUser(), options.getPassword());
				client.logProgress("Connected as: " + authenticatedUser.getDisplayName() + " (" + authenticatedUser.getLogin() + ")");
			} catch ( CollabClientServerConnectivityException e ) {
				// give up
				log.debug("Could not connect to server with existing configuration", e);
				client.logProgress("Existing configuration did not work: " + e.getMessage());
			} finally {
				if ( engine != null ) {
					engine.close(false);
				}
			}
			client.logProgress("");
		}

		ICollabClientInterface clientInterface = client.getClientInterface();

		// Prompts appear only for values not given as arguments. The stored URL and user name are
		// offered as defaults, while the password prompt has none.
		if ( url == null ) {
			url = askForUrl(clientInterface, options.getUrl());
		}
		if ( user == null ) {
			user = clientInterface.askUser(MESSAGE_PROMPT_USERNAME, options.getUser());
		}
		if ( password == null ) {
			password = clientInterface.askUserPassword(MESSAGE_PROMPT_PASSWORD);
		}

		// Unlike the first attempt, failures here are not caught, so any connection or
		// authentication error ends the command before anything is saved.
		client.logProgress("Trying to login with new configuration");
		Engine engine = null;
		try {
			client.logProgress("Connecting to " + Product.current.getProductName() + " Server " + url);
			// Proxy host and port come from this command's arguments or aliases, not from the
			// stored options. When both are null, establishEngineConnection leaves the current
			// system properties as they are.
			engine = establishEngineConnection(url, user, password, getServerProxyHost(), getServerProxyPort(), clientInterface);
			User authenticatedUser = authenticateUser(engine, url, user, password);
			client.logProgress("Connected as: " + authenticatedUser.getDisplayName() + " (" + authenticatedUser.getLogin() + ")");
		} finally {
			if ( engine != null ) {
				engine.close(false);
			}
		}
		client.logProgress("");
		// Reached only after connection and authentication succeeded. The five keys are written
		// one at a time, so an IOException part way through can leave some keys saved and others
		// not; it is rethrown as a CollabClientException.
		client.logProgress("New configuration worked - saving configuration settings");
		try {
			CommandSet.saveConfig(client, "url", url.toString());
			CommandSet.saveConfig(client, "user", user);
			CommandSet.saveConfig(client, "password", password);
			CommandSet.saveConfig(client, "server-proxy-host", this.getServerProxyHost());
			CommandSet.saveConfig(client, "server-proxy-port", this.getServerProxyPort());
		} catch ( IOException e ) {
			throw new CollabClientException("Could not save new configuration to config file", e);
		}
	}

	/**
	 * Prompts for a server URL, offering defaultUrl as the default, and returns the parsed result.
	 * A null default is shown as an empty string by ObjectUtils.toString. Blank input raises a
	 * connectivity exception, and a MalformedURLException from parsing or URIUtils.validateUrl
	 * becomes a CollabClientInvalidInputException that includes the typed text.
	 */
	static URL askForUrl(ICollabClientInterface clientInterface, URL defaultUrl) throws CollabClientAskIOException, CollabClientServerConnectivityException, CollabClientInvalidInputException {
		String userInputUrlString = clientInterface.askUser(MESSAGE_PROMPT_COLLAB_URL, ObjectUtils.toString(defaultUrl));
		if ( StringUtils.isBlank(userInputUrlString) ) {
			throw new CollabClientServerConnectivityException("No " + Product.current.getProductName() + " Server URL specified");
		}

		URL userInputUrl;
		try {
			userInputUrl = new URL(userInputUrlString);
			URIUtils.validateUrl(userInputUrl);
		} catch ( MalformedURLException e ) {
			throw new CollabClientInvalidInputException("Invalid URL '" + userInputUrlString + "': " + e.getMessage(), e);
		}
		log.debug("user input url '" + userInputUrl.toExternalForm() + "'");
		return userInputUrl;
	}

	/**
	 * Opens an Engine to url and checks that the server and client builds are compatible; the
	 * caller receives the Engine and closes it.
	 */
	static Engine establishEngineConnection(URL url, String user, String password, String proxyHost, String proxyPort, ICollabClientInterface clientInterface)
			throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException {
		// These properties are JVM-wide and are not cleared here, so a proxy set by one call also
		// applies to later connections. A blank host or port leaves the current property
		// unchanged.
		if ( StringUtils.isNotBlank(proxyHost) ) {
			System.setProperty("http.proxyHost", proxyHost);
			System.setProperty("http.proxySet", "true");
		}
		if ( StringUtils.isNotBlank(proxyPort) ) {
			System.setProperty("http.proxyPort", proxyPort);
			System.setProperty("http.proxySet", "true");
		}
		// This is also true when http.proxySet was set earlier in the process, so the log line
		// shows the host and port currently in effect, with placeholders for unset ones.
		if ( "true".equals(System.getProperty("http.proxySet")) ) {
			clientInterface.logInfo("Using proxy server: " + System.getProperty("http.proxyHost", "(no host)") + ":" + System.getProperty("http.proxyPort", "(no port)"));
		}

		try {
			log.debug(""
					+ "connecting to server with url='" + url + "' "
					+ "user='" + user + "' "
					+ "password='" + (StringUtils.isBlank(password) ? "(blank)" : "(non-blank password)") + "'"
			);
			XmlRpcClientEngineImplementation xmlRpcClient = new XmlRpcClientEngineImplementation(
					"ccollab3", getXmlRpcUrl(url), user, password, clientInterface);
			Engine engine = new Engine( xmlRpcClient, xmlRpcClient.getLargeContentStore() );
			// On either failed build check the new Engine is closed before throwing, because the
			// caller never receives it.
			if ( !DataModelUtils.isServerBuildHighEnough(engine) ) {
				String message = "This " + Product.current.getProductName() + " Server build is too old.  This client requires minimum " +
								Product.current.getProductName() + " Server build of " + Product.current.getMinimumJavaServerBuild();
				engine.close(false);
				throw new CollabClientIncompatibleVersionException(message);
			}
			if ( !DataModelUtils.isClientBuildHighEnough(engine) ) {
				String message = "This " + Product.current.getProductName() + " client is too old.  This server requires a minimum " +
								Product.current.getProductName() + " Client build of " + engine.getMinimumJavaClientBuild();
				engine.close(false);
				throw new CollabClientIncompatibleVersionException(message);
			}
			if ( log.isDebugEnabled() ) {
				log.debug("Connected to server build " + engine.getServerBuild());
			}

			return engine;
		} catch ( CollabClientIncompatibleVersionException e ) {
			// Rethrown unchanged so that the catch-all below does not rewrap the version message
			// as a connectivity error.
			throw e;
		} catch ( Throwable e ) {
			// specifically handled
			if ( ExceptionUtils.indexOfType(e, FileNotFoundException.class) >= 0 ) {
				// ExceptionUtils.indexOfType searches e and its cause chain for the type or a
				// subclass, so a wrapped cause is found too. These specific checks must run before
				// the IOException check below: FileNotFoundException, UnknownHostException and
				// SocketTimeoutException all extend IOException and would otherwise get the
				// generic "I/O Error" message.
				throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "File not found", e);
			}
			if ( ExceptionUtils.indexOfType(e, UnknownHostException.class) >= 0 ) {
				throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Unknown Host", e);
			}
			if ( ExceptionUtils.indexOfType(e, SAXParseException.class) >= 0 ) {
				throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Bad Protocol", e);
			}
			if ( ExceptionUtils.indexOfType(e, ClassCastException.class) >= 0 ) {
				throw new CollabClientIncompatibleVersionException("Incompatible client and server versions.  " +
						"This client does not support downlevel servers.  Install the correct client for your server.", e);
			}
			if ( ExceptionUtils.indexOfType(e, SocketTimeoutException.class) >= 0 ) {
				throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Network socket timed out waiting for server to respond", e);
			}

			// generic handling
			if ( ExceptionUtils.indexOfType(e, IOException.class) >= 0 ) {
				throw new CollabClientServerConnectivityException("I/O Error: " + e.getMessage(), e);
			}
			if ( ExceptionUtils.indexOfType(e, DataModelCommunicationException.class) >= 0 ) {
				// a known nonce in check.properties means the server is ours but failed unexpectedly
				String nonce = null;
				try {
					Properties checkProps = new Properties();
					InputStream checkStream = new URL(url, "check.properties").openStream();
					try {
						checkProps.load( checkStream );
					} finally {
						checkStream.close();
					}
					nonce = checkProps.getProperty("nonce");
				} catch ( Throwable t ) {
					// give up
				}
				// Any failure while fetching or reading the file leaves nonce null and leads to
				// the else branch. Only the expected fixed nonce identifies the server, in which
				// case the original error is reported as unexpected rather than as a wrong URL.
				if ( "e28062d01e4c2707f6433397985b19bf".equals(nonce) ) {
					throw new CollabClientServerConnectivityException("Unexpected Error: " + e.getMessage(), e);
				} else {
					log.debug("url '" + url.toExternalForm() + "' does not appear to be a ccollab server", e);
					throw new CollabClientServerUrlConnectionException(url.toExternalForm(), "Does not appear to be a running " + Product.current.getProductName() + " Server");
				}
			}
			// Fallback for every other throwable, including RuntimeExceptions and Errors caught by
			// the Throwable clause.
			throw new CollabClientServerConnectivityException("Unexpected Error: " + e.getMessage(), e);
		}
	}

	private static URL getXmlRpcUrl(URL url) {
		try {
			return new URL( url.toExternalForm() + "/xmlrpc/server" );
		} catch ( MalformedURLException mue ) {
			throw new RuntimeException("Internal error - could not build URL", mue);
		}
	}

	/**
	 * Confirms that the login exists through engine.userByLogin, then checks the password with a
	 * separate legacy XML-RPC session call to the same endpoint, and returns the User on success.
	 */
	static User authenticateUser(Engine engine, URL url, String userName, String password)
			throws CollabClientUserDoesNotExistException, CollabClientPasswordInvalidException {
		log.debug("Loading user: " + userName);
		User user = engine.userByLogin(userName);
		if ( user == null ) {
			log.debug("could not load user with username='" + userName + "'");
			throw new CollabClientUserDoesNotExistException(userName);
		}

		// A null password is sent as an empty string.
		password = StringUtils.defaultString(password);
		Level wireLogLevel = null;
		// With debug on, the wire content logger is raised to CONFIG around the password call and
		// set back to its previous level after the call returns, so finer-level request content is
		// not logged while the password is sent.
		if ( log.isDebugEnabled() ) {
			log.debug("validating password on server");
			wireLogLevel = LoggingUtils.setLogLevel("httpclient.wire.content", Level.CONFIG);
		}
		XmlRpcLegacyClient legacyClient = new XmlRpcLegacyClient(
				getXmlRpcUrl(url), user.getLogin(), password);

		Hashtable<String, String> activity = new Hashtable<String, String>();
		activity.put("password-type", "plaintext");
		activity.put("password-value", password);
		Hashtable result = legacyClient.sessionAffirm(user.getLogin(),
				password, activity);

		if ( log.isDebugEnabled() ) {
			LoggingUtils.setLogLevel("httpclient.wire.content", wireLogLevel);
			log.debug("password validation returned:");
			LoggingUtils.logMap(log, result);
		}
		// Any "error" key in the reply is treated as a wrong password, whatever its value.
		if ( result.containsKey("error") ) {
			throw new CollabClientPasswordInvalidException(user);
		}
		return user;
	}


	/**
	 * Prompt texts shared by execute and askForUrl; the URL prompt includes the product name read
	 * at class initialization.
	 */
	final static String MESSAGE_PROMPT_PASSWORD = "Please enter your password";
	final static String MESSAGE_PROMPT_USERNAME = "Please enter your username";
	static final String MESSAGE_PROMPT_COLLAB_URL = "Please enter the URL to the " +
			Product.current.getProductName() + " Server";


	/**
	 * Used by the static helpers as well as by execute.
	 */
	private static final Log log = LogFactory.getLog(CommandLogin.class);
}
