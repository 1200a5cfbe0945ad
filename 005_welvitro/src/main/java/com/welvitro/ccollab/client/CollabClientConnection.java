/*
 * Manages one client session with the review server. On the first getEngine or getUser call it
 * builds and caches an Engine, working out proxy settings, the server URL, the user login and the
 * password along the way. Missing or rejected values are asked for through the client interface,
 * and accepted answers are written back to the options and to the saved configuration. The cached
 * user then backs the action item, review and upload-permission queries. finished saves (unless
 * aborted), closes and forgets the engine, so a later getEngine reconnects. SCM configuration is
 * resolved separately, from the scm option or by auto-detection that tries the last system used
 * first.
 */
package com.welvitro.ccollab.client;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.datamodel.ActionItem;
import com.welvitro.ccollab.datamodel.DataModelCommunicationException;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.Review;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.Workflow;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientEngineImplementation;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcLegacyClient;
import com.welvitro.progress.IteratorWithProgress;
import com.welvitro.scm.IScmClientConfiguration;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmConfigurationException;
import com.welvitro.scm.ScmUtils;
import com.welvitro.scm.impl.none.NoneSystem;
import com.welvitro.util.Hashing;
import com.welvitro.util.LoggingUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.URIUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;
import java.net.UnknownHostException;
import java.text.MessageFormat;
import java.util.Arrays;
import java.util.Hashtable;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import org.apache.commons.lang.ObjectUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.SystemUtils;
import org.apache.commons.lang.exception.ExceptionUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;
import org.eclipse.core.runtime.NullProgressMonitor;
import org.eclipse.core.runtime.SubProgressMonitor;
import org.xml.sax.SAXParseException;

/**
 * Primary access point to the collab command line client API.
 */
public final class CollabClientConnection {
	/**
	 * Receives every prompt (askUser, askUserPassword) and every progress message, and is also
	 * handed to the XML-RPC engine implementation.
	 */
	private final ICollabClientInterface client;

	/**
	 * Filled by establishEngineConnection together with engineCache; getUser relies on getEngine
	 * having set it. finished does not clear it, so it keeps the last user until the next
	 * connection replaces it.
	 */
	private User userCache;

	/**
	 * Null before the first getEngine and again after finished; while non-null every getEngine
	 * call returns it without reconnecting.
	 */
	private Engine engineCache;

	/**
	 * Written back during connection when the user supplies a URL, user name or password, so later
	 * steps and later calls see the accepted values.
	 */
	private ISettableGlobalOptions options;

	public CollabClientConnection(ICollabClientInterface clientInterface, ISettableGlobalOptions options){
		client = clientInterface;
		this.options = options;
	}
	
	public IGlobalOptions getOptions() {
		return options;
	}
	
	/**
	 * Does nothing if no engine was created; otherwise saves only on a normal finish and closes in
	 * both cases, so a second call is a no-op because the cache is cleared.
	 */
	public void finished(boolean aborted) {

		log.debug("Connection finished with status " + (aborted ? "" : "not ") + "aborted");

		if (engineCache == null) {
			return;
		}

		if (!aborted) {
			engineCache.saveAll();
		}

		// The flag passed is true on a normal finish and false on abort.
		engineCache.close(!aborted);
		
		// Clearing the cache makes the next getEngine open a fresh connection.
		engineCache = null;
	}
	

	public ICollabClientInterface getClientInterface() {
		return client;
	}

	/**
	 * Only the first call, or the first after finished, connects and uses the monitor; later calls
	 * return the cached engine at once. Cancellation is checked only after the connection has been
	 * made and cached.
	 */
	public Engine getEngine(IProgressMonitor monitor) throws CollabClientServerConnectivityException, CollabClientInvalidInputException, CollabClientAskIOException, CollabClientUserAbortedException, CollabClientAuthenticationException, CollabClientIncompatibleVersionException {
		if (engineCache == null) {

			monitor.beginTask("Connecting to " + Product.current.getProductName() + " server", 100);

			logProgress("Connecting to " + Product.current.getProductName() + " server " + ObjectUtils.toString(options.getUrl()));
			
			log.debug("Establishing connection to " + Product.current.getProductName() + " server");
			engineCache = establishEngineConnection();

			if (monitor.isCanceled()) {
				throw new CollabClientUserAbortedException();
			}

			monitor.done();			
			// userCache is non-null here because establishEngineConnection either sets it or
			// throws.
			logProgress("Connected as: " + userCache.getDisplayName() + " (" + userCache.getLogin() + ")");
			Workflow.registerUserActivity(userCache, null);
		}

		return engineCache;
	}

	/**
	 * Steps run in a fixed order: proxy, URL (prompting if unset), build-compatibility checks,
	 * saving a prompted URL, resolving the user, then the password. Ask, authentication and
	 * version exceptions pass through unchanged; any other Throwable is turned into a connectivity
	 * exception chosen by searching its cause chain.
	 */
	private Engine establishEngineConnection() throws CollabClientServerConnectivityException, CollabClientInvalidInputException, CollabClientAskIOException, CollabClientAuthenticationException, CollabClientIncompatibleVersionException {
		// Proxy settings are JVM-wide system properties, so they apply to every later HTTP
		// connection in the process and are never removed here.
		if(StringUtils.isNotBlank(options.getServerProxyHost())){
			System.setProperty("http.proxyHost", options.getServerProxyHost());
			System.setProperty("http.proxySet", "true");
		}
		if(StringUtils.isNotBlank(options.getServerProxyPort())){
			System.setProperty("http.proxyPort", options.getServerProxyPort());
			System.setProperty("http.proxySet", "true");
		}
		// Tests the system property rather than the options, so a proxy already set at JVM startup
		// is reported too.
		if("true".equals(System.getProperty("http.proxySet"))){
			logProgress("Using proxy server: " + System.getProperty("http.proxyHost", "(no host)") + ":" + System.getProperty("http.proxyPort", "(no port)"));
		}
				
		
		// Non-null only when the URL came from the prompt; it decides below whether the URL is
		// saved to the configuration.
		String userInputUrlString = null;
		if (options.getUrl() == null) {
			log.debug("url is not configured");
			userInputUrlString = promptUserForUrl();
			try {
				// Stored in the options right away because getXmlRpcUrl reads the URL from there.
				options.setUrl(new URL(userInputUrlString));
			} catch (MalformedURLException e) {
				throw new CollabClientInvalidInputException("Invalid URL: " + userInputUrlString, e);
			}
			log.debug("user input url '" + userInputUrlString + "'");
		}

		URL url = getXmlRpcUrl();
		try {
			URIUtils.validateUrl(url);
		} catch (MalformedURLException e) {
			throw new CollabClientInvalidInputException("URL '" + options.getUrl() + "' is invalid: " + e.getMessage());
		}

		try {

			// Only whether the password is blank is logged, never its value.
			log.debug(
			"connecting to server with url='" + url + "' " +
			"user='" + options.getUser() + "' " +
			"password='" + (StringUtils.isBlank(options.getPassword()) ? "(blank)" : "(non-blank password)") + "'");


			XmlRpcClientEngineImplementation xmlRpcClient = new XmlRpcClientEngineImplementation("ccollab3", url, options.getUser(), options.getPassword(), this.client);
			Engine engine = new Engine(xmlRpcClient, xmlRpcClient.getLargeContentStore());

			// Both checks compare builds against the server's system globals; the resulting
			// exception is rethrown unchanged by the catch clauses below.
			if (!DataModelUtils.isServerBuildHighEnough(engine)) {
				String message = "This " + Product.current.getProductName() + " Server build is too old.  This client requires minimum " + Product.current.getProductName() + " Server build of " + engine.getSystemGlobals().getMinimumServerBuild();
				throw new CollabClientIncompatibleVersionException(message);
			}

			if (!DataModelUtils.isClientBuildHighEnough(engine)) {
				String message = "This " + Product.current.getProductName() + " client is too old.  This server requires a minimum " + Product.current.getProductName() + " Client build of " + engine.getSystemGlobals().getMinimumJavaClientBuild();
				throw new CollabClientIncompatibleVersionException(message);
			}

			// A prompted URL is saved only after the server has answered and passed the build
			// checks, so an unreachable or wrong URL is never stored. A validation failure becomes
			// unchecked, while a save I/O failure only warns and the connection goes on.
			if(userInputUrlString != null){
				try {
					ConfigUtils.saveConfig("url", userInputUrlString);
					logProgress("Configuration key 'url' saved.");
				} catch (ValidateBean.ValidationException e) {
					throw new RuntimeException(e);
				} catch (IOException e) {
					log.warn("Could not save url", e);
				}
			}


			log.debug("Loading user: " + options.getUser());
			// A null result means the server has no such login.
			userCache = engine.userByLogin(options.getUser());

			if (userCache == null) {
				log.debug("could not load user with username='" + options.getUser() + "'");
				
				// Reprompting happens only when the configured user is blank or equals the
				// operating-system login name; any other explicitly configured name fails at once.
				if(!StringUtils.isBlank(options.getUser()) && !options.getUser().equals(System.getProperty("user.name"))){
					throw new CollabClientAuthenticationException("No user by the name '" + options.getUser() + "'");
				}
				
				
				log.debug("prompting for new username");
				// A null answer and an empty answer fail with different messages: null gives "No
				// user name specified", empty reports the originally configured name.
				String userInputUser = client.askUser(MessageFormat.format(MESSAGE_PROMPT_USERNAME, options.getUser()), "");
				if (userInputUser == null) {
					throw new CollabClientAuthenticationException("No user name specified");
				}

				if (StringUtils.isEmpty(userInputUser)) {
					throw new CollabClientAuthenticationException("No user by the name '" + options.getUser() + "'");
				}

				log.debug("trying to login with new username='" + userInputUser + "'");
				userCache = engine.userByLogin(userInputUser);

				if (userCache == null) {
					throw new CollabClientAuthenticationException("No user by the name '" + userInputUser + "'");
				}
				
				// Updated before the password step because password validation and prompts read
				// the user from the options.
				options.setUser(userInputUser);

				if (userInputUser != null) {
					try {
						ConfigUtils.saveConfig("user", userInputUser);
						logProgress("Configuration key 'user' saved.");
					} catch (ValidateBean.ValidationException e) {
						throw new RuntimeException(e);
					} catch (IOException e) {
						log.warn("Could not save user name", e);
					}
				}
			}

			// Runs last, once the user is known to exist, since validation logs in as
			// options.getUser().
			acquireAndValidatePassword();

			return engine;
		} catch (CollabClientAskIOException e) {
			// pass through
			throw e;
		} catch (CollabClientAuthenticationException e) {
			// pass through
			throw e;
		} catch (CollabClientIncompatibleVersionException e) {
			// pass through
			throw e;
		} catch (Throwable e) {
			// try to give helpful error message wrt to which URL the user should have entered

			if (ExceptionUtils.indexOfType(e, FileNotFoundException.class) >= 0) {
				// The checks run from most to least specific; each searches the whole cause chain,
				// so a wrapped FileNotFoundException still means the web server answered but the
				// path or port is wrong.
				throw new CollabClientServerConnectivityException("Web server responded but either the port number or the path portion of the URL is incorrect.  URL was: " + url.toExternalForm(), e);
			}

			if (ExceptionUtils.indexOfType(e, UnknownHostException.class) >= 0) {
				throw new CollabClientServerConnectivityException("Unknown host.  Did you mistype the name of the server?  URL was: " + url.toExternalForm(), e);
			}

			// The reply could not be parsed as XML, so something other than the XML-RPC endpoint
			// answered.
			if(ExceptionUtils.indexOfType(e, SAXParseException.class) >= 0){
				throw new CollabClientServerConnectivityException("Bad Protocol.  Are you sure you specified the host/port of a " + Product.current.getProductName() + " server and not something else?  URL was: " + url.toExternalForm(), e);
			}

			// A ClassCastException in the chain is reported as a client and server version
			// mismatch.
			if (ExceptionUtils.indexOfType(e, ClassCastException.class) >= 0) {
				throw new CollabClientServerConnectivityException("Incompatible client and server versions.  This client does not support downlevel servers.  Install the correct client for your server.", e);
			}

			if (ExceptionUtils.indexOfType(e, SocketTimeoutException.class) >= 0) {
				throw new CollabClientServerConnectivityException("Network socket timed out waiting for server to respond", e);
			}

			// Comes after the FileNotFound, UnknownHost and SocketTimeout checks because those are
			// IOException subclasses and would otherwise get this generic message.
			if (ExceptionUtils.indexOfType(e, IOException.class) >= 0) {
				throw new CollabClientServerConnectivityException("I/O Error: " + e.getMessage(), e);
			}

			// The server answered in a form the data model rejected; probing a properties file
			// beside the base URL tells a genuine server with an unexpected fault apart from
			// another web application.
			if(ExceptionUtils.indexOfType(e, DataModelCommunicationException.class) >= 0){
	            // Try to read the nonce published at "check.properties"; any
	            // failure here just falls back to a generic message
	            String nonce = null;
	            
	            try{
	            	Properties checkProps = new Properties();
	            	InputStream checkStream = new URL(options.getUrl(), "check.properties").openStream();
	            	try {
	            		checkProps.load(checkStream);
	            	} finally {
	            		// Closes the stream even when loading fails; any failure in the probe
	            		// leaves nonce null and leads to the generic message below.
	            		checkStream.close();
	            	}
	            	nonce = checkProps.getProperty("nonce");
	            }catch(Throwable t){
	            	// suppress
	            }

	            // A matching nonce means this is a ccollab server after all
				if ("e28062d01e4c2707f6433397985b19bf".equals(nonce)) {
					// A matching value keeps the original error and its cause in the report.
					throw new CollabClientServerConnectivityException("Unexpected Error: " + e.getMessage(), e);
				}
			
				log.debug("url '" + options.getUrl() + "' does not appear to be a ccollab server", e);
				// This message carries no cause; the original exception reaches only the debug
				// log.
				throw new CollabClientServerConnectivityException("URL '" + options.getUrl() + "' does not appear to be a running " + Product.current.getProductName() + " Server");
			}

			// Fallback for every other failure, including unchecked exceptions raised while
			// connecting.
			throw new CollabClientServerConnectivityException("Unexpected Error: " + e.getMessage(), e);
		}
	}

	/**
	 * Rebuilt from the options on each call, so it picks up a URL set after a prompt; a malformed
	 * result is treated as an internal error.
	 */
	private URL getXmlRpcUrl() {
		try {
			return new URL(options.getUrl() + "/xmlrpc/server");
		} catch (MalformedURLException mue) {
			throw new RuntimeException("Internal error - could not build URL", mue);
		}
	}

	/**
	 * Up to four stages, each skipped once a password is accepted. First the configured password,
	 * or an empty one if none is set. Next, up to MAX_PW_RETRIES prompts when no password and no
	 * non-empty stored hash exist. Then, up to MAX_PW_RETRIES prompts when a configured password
	 * exists. Last, up to MAX_PW_RETRIES prompts when a non-empty stored hash exists.
	 */
	private void acquireAndValidatePassword() throws CollabClientAuthenticationException, CollabClientAskIOException {
		// login to collab.
		String user = options.getUser();
		log.debug("logging in user " + user);

		boolean validPassword = false;

		// First, check the configured password
		if (!validPassword) {
			// A configured password, even an empty string, is checked directly: it is neither
			// saved again nor subject to the empty-password exception.
			if (options.getPassword() != null) {
				validPassword = validatePasswordOnServer(options.getPassword());
			} else {
				try {
					// With no configured password the empty password is tried and saved if
					// accepted; a rejection throws, is caught here and becomes false so the
					// prompts below can run.
					validPassword = validateAndSavePassword("");
				} catch (CollabClientAuthenticationException e) {
					validPassword = false;
				}
			}
		}

		// no password provided in the configuration.
		// ask user for password
		if (!validPassword && (options.getServerPassword() == null || Hashing.MD5_EMPTY.equals(options.getServerPassword()) ) && StringUtils.isBlank(options.getPassword())) {
			log.debug("no password or password hash found in config");
			String userInputPassword;

			// Each pass prompts once; a null answer just counts as a failed attempt, while an
			// empty answer throws from validateAndSavePassword and ends the login.
			for(int i=0; i < MAX_PW_RETRIES && !validPassword; ++i){
				userInputPassword = promptUserForPassword(MESSAGE_PROMPT_NO_PASSWORD);
				validPassword = validateAndSavePassword(userInputPassword);
			}
		}

		if (!validPassword) {
			// Runs when a configured password exists but was rejected; a blank configured password
			// can reach this stage after the previous one, giving three more prompts.
			if (options.getPassword() != null) {
				String userInputPassword;
				for(int i=0; i < MAX_PW_RETRIES && !validPassword; ++i){
					userInputPassword = promptUserForPassword(MESSAGE_PROMPT_INVALID_PASSWORD);
					validPassword = validateAndSavePassword(userInputPassword);
				}
			}
		}

		if (!validPassword) {
			// Applies when the configuration holds a non-empty stored server password, so the user
			// is asked to type the password once more.
			if (options.getServerPassword() != null && !Hashing.MD5_EMPTY.equals(options.getServerPassword()) ) {
				log.debug("password hash is not empty");
				String userInputPassword;

				for(int i=0; i < MAX_PW_RETRIES && !validPassword; ++i){
					userInputPassword = promptUserForPassword(MESSAGE_PROMPT_OLD_PASSWORD);
					validPassword = validateAndSavePassword(userInputPassword);
				}
			}
		}

		if (!validPassword) {
			throw new CollabClientAuthenticationException("Invalid password for user '" + user + "'");
		}
	}

	/**
	 * A null input returns false without contacting the server. An accepted password is put in the
	 * options and saved to the configuration; a save I/O failure only warns. A rejected empty
	 * password throws, while any other rejected password returns false so the caller's loop can
	 * prompt again.
	 */
	private boolean validateAndSavePassword(String userInputPassword) throws CollabClientAuthenticationException {
		log.debug("validating potential password for saving");
		if (log.isDebugEnabled()) {
			/* Don't want passwords or their hashes in the log */
			log.debug("password is " + (userInputPassword == null ? "(null)" : "(provided)"));
		}

		if (userInputPassword == null) {
			return false;
		}

		boolean validPassword = validatePasswordOnServer(userInputPassword);

		if (validPassword) {
			options.setPassword(userInputPassword);
			try {
				ConfigUtils.saveConfig("password", userInputPassword);
			} catch (ValidateBean.ValidationException e) {
				throw new RuntimeException(e);
			} catch (IOException e) {
				log.warn("Could not save password", e);
			}
			logProgress("Configuration key 'password' saved.");
		} else {
			if (StringUtils.isEmpty(userInputPassword)) {
				throw new CollabClientAuthenticationException("User '" + options.getUser() + "' requires a password.");
			}
		}
		return validPassword;
	}

	/**
	 * promptFormat is a MessageFormat pattern whose {0} becomes the user name, and doubled
	 * apostrophes print as one; for user bob, MESSAGE_PROMPT_NO_PASSWORD gives "No password for
	 * user name 'bob' has been specified."
	 */
	private String promptUserForPassword(final String promptFormat) throws CollabClientAskIOException {
		log.debug("prompting user for password");
		String username = options.getUser();
		String userInputPassword;
		userInputPassword = client.askUserPassword(MessageFormat.format(promptFormat, username));
		if (log.isDebugEnabled() && userInputPassword != null) {
			/* Don't want passwords or their hashes in the log */
			log.debug("user input password.");
		}
		return userInputPassword;
	}

	/**
	 * Opens a separate legacy XML-RPC session for each check and sends the password as plaintext
	 * in the activity table. Any reply containing an "error" key counts as rejection; every other
	 * reply counts as success.
	 */
	private boolean validatePasswordOnServer(String password) {
		log.debug("validating password on server");

		URL url = getXmlRpcUrl();
		XmlRpcLegacyClient legacyClient = new XmlRpcLegacyClient(url, options.getUser(), password);
		Hashtable<String,String> activity = new Hashtable<String,String>();
		activity.put("password-type", "plaintext");
		activity.put("password-value", password);
		Hashtable result = legacyClient.sessionAffirm(options.getUser(), password, activity);

		boolean passwordValid = !result.containsKey("error");

		log.debug("password was " + (passwordValid ? "" : "not ") + "valid");
		if (log.isDebugEnabled()) {
			log.debug("password validation returned:");
			// The full reply map is written only at debug level.
			LoggingUtils.logMap(log, result);
		}
		return passwordValid;
	}

	/**
	 * A blank or null answer is reported as a connectivity failure rather than as invalid input.
	 */
	private String promptUserForUrl() throws CollabClientServerConnectivityException, CollabClientInvalidInputException, CollabClientAskIOException {
		log.debug("Asking user for url");

		String userInputUrlString = client.askUser(MESSAGE_PROMPT_COLLAB_URL, "");

		if(StringUtils.isBlank(userInputUrlString)){
			throw new CollabClientServerConnectivityException("No " + Product.current.getProductName() + " Server URL specified");
		}

		log.debug("user input url: " + userInputUrlString);

		return userInputUrlString;
	}

	/**
	 * Connects first if needed, with no progress reporting, so the cached user is set by the time
	 * it is returned.
	 */
	public User getUser() throws CollabClientServerConnectivityException, CollabClientInvalidInputException, CollabClientAskIOException, CollabClientUserAbortedException, CollabClientAuthenticationException, CollabClientIncompatibleVersionException {
		// getEngine() populates userCache
		getEngine(new NullProgressMonitor());
		return userCache;
	}

	/**
	 * SCM system used last; tried first when auto-detecting.
	 */
	private IScmSystem lastUsedScmCache;

	/**
	 * Builds the configuration from the global options alone, without looking at a checkout, and
	 * leaves lastUsedScmCache unchanged.
	 */
	public IScmClientConfiguration requireScm(IScmSystem scmSystem) throws ScmConfigurationException {

		log.debug("Requiring client configuration for scm system: " + scmSystem.getName());
		IScmClientConfiguration clientConfiguration = scmSystem.getClientConfiguration(options);
		ScmUtils.log(clientConfiguration);
		return clientConfiguration;
	}

	/**
	 * A configured scm option takes priority and is only checked against scms. Otherwise systems
	 * are auto-detected against the checkout, with a prompt as the last resort. An empty scms list
	 * allows any configured or prompted system, but auto-detection then has nothing to try and
	 * goes straight to the prompt.
	 */
	public IScmClientConfiguration requireScm(File checkout, IProgressMonitor monitor, List<IScmSystem> scms) throws ScmConfigurationException, CollabClientAskIOException, CollabClientFilesNotManagedException, CollabClientInvalidInputException {

		// default to cwd if no checkout supplied
		checkout = (File) ObjectUtils.defaultIfNull(checkout, SystemUtils.getUserDir());

		if (log.isDebugEnabled()) {
			log.debug("Requireing SCM configuration for path: " + checkout);
			log.debug("Supported SCMS are: " + scms);
		}

		IScmClientConfiguration clientConfig;
		String scmOption = options.getScm();
		// The configured path ignores the checkout directory and does not update lastUsedScmCache.
		if (!StringUtils.isBlank(scmOption)) {
			log.debug("SCM option is configured to: " + scmOption);

			IScmSystem scmSystem = ScmUtils.getScmSystemFromToken(scmOption);
			if (scmSystem == null) {
				throw new ScmConfigurationException("Configured SCM '" + scmOption + "' is invalid");
			}

			// an empty scms list accepts any SCM
			if (!scms.isEmpty() && !scms.contains(scmSystem)) {
				throw new ScmConfigurationException("Configured SCM '" + scmSystem.getName() + " is invalid for this operation.  " + "Valid SCMs are " + ScmUtils.formatScmNames(scms, false));
			}

			logProgress("SCM system is configured to " + scmSystem.getName());
			clientConfig = scmSystem.getClientConfiguration(options);
		} else {

			// The 100 units are split: 10 for the cached system's attempt and 90 for the iteration
			// over scms.
			monitor.beginTask("Auto-detecting SCM System for '" + checkout + "'", 100);
			logProgress("Auto-detecting SCM System for '" + checkout + "'");

			clientConfig = null;

			// first try last used SCM
			if (lastUsedScmCache != null && scms.contains(lastUsedScmCache)) {
				log.debug("cached SCM system is " + lastUsedScmCache.getName());
				clientConfig = lastUsedScmCache.getClientConfiguration(checkout, options, new SubProgressMonitor(monitor, 10));
			} else {
				monitor.worked(10);
			}


			IteratorWithProgress<IScmSystem> scmItr = IteratorWithProgress.getIterator(scms, "Auto-detecting SCM System", new SubProgressMonitor(monitor, 90));

			while (clientConfig == null && scmItr.hasNext()) {
				IScmSystem scmSystem = scmItr.next();
				// Skips the cached system so it is not tried twice when its first attempt returned
				// null.
				if (scmSystem.equals(lastUsedScmCache)) {
					// we already tried lastUsedScmCache above
					continue;
				}

				log.debug("trying scm system " + scmSystem.getName());
				// A null result means this system did not provide a configuration for the
				// checkout, and the loop moves to the next one.
				clientConfig = scmSystem.getClientConfiguration(checkout, options, scmItr.getIterationProgressMonitor());
			}

			if (clientConfig == null) {
				log.debug("could not figure out SCM system - prompting user");
				String prompt = "Tried " + ScmUtils.formatScmNames(scms, false) + " but could not automatically figure out the correct SCM system to use.  Please" + " select an SCM system (Valid values are " + ScmUtils.formatScmTokens(scms, false) + ")";

				// A blank answer is taken to mean the files are not under any of the listed
				// systems.
				String scmToken = client.askUser(prompt, null);
				if (StringUtils.isBlank(scmToken)) {
					throw new CollabClientFilesNotManagedException(checkout, scms);
				}

				log.debug("user input scm system token: " + scmToken);

				IScmSystem scmSystem = ScmUtils.getScmSystemFromToken(scmToken);
				if (scmSystem == null) {
					throw new CollabClientInvalidInputException("Invalid SCM configuration: " + scmToken);
				}

				// the chosen scm must be one of the supported ones
				if (!scms.isEmpty() && !scms.contains(scmSystem)) {
					throw new CollabClientInvalidInputException("SCM '" + scmSystem.getName() + " is invalid for this operation.  " + "Valid SCMs are " + ScmUtils.formatScmNames(scms, false));
				}

				logProgress("Using SCM system " + scmSystem.getName() + ".  To manually configure the SCM system you may set 'scm' global option.");

				// try again with the new scm
				clientConfig = scmSystem.getClientConfiguration(options);
			} else {
				IScmSystem scmSystem = clientConfig.getScmSystem();
				// NoneSystem is a valid detection result and is only reported with a different
				// message.
				if (NoneSystem.INSTANCE.equals(scmSystem)) {
					logProgress("Detected no SCM system");
				} else {
					logProgress("Detected " + scmSystem.getName());
				}
			}

			// Remembers whichever system was finally used, whether detected, chosen at the prompt
			// or NoneSystem, so the next auto-detection tries it first.
			lastUsedScmCache = clientConfig.getScmSystem();
			monitor.done();
		}

		ScmUtils.log(clientConfig);

		return clientConfig;
	}

	/**
	 * The review supplies an error message for the current user and changelist; an empty or null
	 * message means uploading is allowed. getUser may connect to the server first.
	 */
	public void validateReviewForUploadTo(Review review, String scmChangelistId, IProgressMonitor monitor) throws CollabClientException {

		logProgress("Checking that you are allowed to upload files to this review");

		monitor.beginTask("Checking that you are allowed to upload files to this review", 100);

		String errMsg = review.getNoChangelistAttachMessage(getUser(), scmChangelistId);
		if (StringUtils.isNotEmpty(errMsg)) {
			throw new CollabClientInvalidInputException(errMsg);
		}

		monitor.done();

	}

	/**
	 * The 150 units are split into 50 for loading the list and 100 spread over the reviews by
	 * integer division; with 3 items each gets 33, so 99 are reported before done, and past 100
	 * items each gets 0. Cancellation is checked only between reviews.
	 */
	public ActionItem[] getActionItems(IProgressMonitor monitor, boolean preloadReviewInfo) throws CollabClientException {

		monitor.beginTask("Loading action items", 150);

		log.debug("loading action items");
		ActionItem[] items = getUser().getActionItems();
		monitor.worked(50);
		
		if (preloadReviewInfo && items.length > 0) {
			int monitorWorkedPerReview = 100 / items.length;

			for (int i = 0; i < items.length; i++) {
				if (monitor.isCanceled()) {
					throw new CollabClientUserAbortedException();
				}

				// The returned review is not kept; the call is made only when preloadReviewInfo is
				// set.
				items[i].getReview();
				monitor.worked(monitorWorkedPerReview);
			}
		}
		monitor.done();

		if (log.isDebugEnabled()) {
			log.debug("loaded action items: " + Arrays.asList(items));
		}

		return items;
	}

	public Review[] getReviewsCanUploadTo(IProgressMonitor monitor, String scmChangelistId) throws CollabClientException {

		monitor.beginTask("Loading current reviews", 100);

		logProgress("Loading the list of reviews you're allowed to upload to");

		// The changelist id is passed straight through; which reviews qualify is decided by User.
		Review[] reviews = getUser().getReviewsCanUploadChangelists(scmChangelistId);
		monitor.done();
		
		if (log.isDebugEnabled()) {
			log.debug("loaded reviews: " + Arrays.asList(reviews));
		}

		return reviews;
	}

	/**
	 * Appends one &key=value pair per map entry, in the map's iteration order, with both parts
	 * URL-encoded; for {reviewid=42} the result ends with /index.jsp?cmdline=1&reviewid=42. Keys
	 * and values must be non-null because toString is called on each.
	 */
	public String getCollabUrl(Map<?, ?> parameters) throws CollabClientException {
		StringBuffer uri = new StringBuffer(getEngine(new NullProgressMonitor()).getExternalUrl() + "/index.jsp?cmdline=1");

		for (Map.Entry<?, ?> pair : parameters.entrySet()) {
			uri.append('&').append(Strings.urlEncode(pair.getKey().toString())).append('=').append(Strings.urlEncode(pair.getValue().toString()));
		}

		return uri.toString();
	}

	/**
	 * The quiet option suppresses only the message shown to the user; the debug log still records
	 * it.
	 */
	public void logProgress(String message) {

		if (!options.isQuiet()) {
			client.logInfo(message);
		}

		if (log.isDebugEnabled()) {
			log.debug("logging progress: " + message);
		}
	}

	private static Log log = LogFactory.getLog(CollabClientConnection.class);

	static final String MESSAGE_CANNOT_LOAD_COLLAB_PREFS = "Unable to load client configuration from disk";
	static final String MESSAGE_CANNOT_DELETE_REVIEW = "Unable to delete review; will require manual deletion: ";
	static final String MESSAGE_PROMPT_SCM_CONFIGURATION = "You have not configured your SCM system.\n" + "Please supply one of the following SCM types:\n" + "perforce, subversion, cvs, clearcase, starteam, mks";
	/**
	 * Shown by promptUserForUrl when no URL is configured.
	 */
	static final String MESSAGE_PROMPT_COLLAB_URL = "You have not configured the URL to the " + Product.current.getProductName() + " Server.\n" + "Please enter the url (e.g. http://collab.mycompany.com)";
	/**
	 * {0} is filled with the unrecognised name, and the doubled apostrophes print as single quotes
	 * around it.
	 */
	static final String MESSAGE_PROMPT_USERNAME = "User name ''{0}'' was not recognized by the " + Product.current.getProductName() + " Server.\n" + "Please enter a valid user name";
	static final String MESSAGE_PROMPT_NO_PASSWORD = "No password for user name ''{0}'' has been specified.\nPlease enter a valid password.";
	static final String MESSAGE_PROMPT_INVALID_PASSWORD = "Password for user name ''{0}'' was invalid.\nPlease enter a valid password.";
	/**
	 * Contains no {0}, so the user name passed by promptUserForPassword does not appear in this
	 * prompt.
	 */
	static final String MESSAGE_PROMPT_OLD_PASSWORD = "It appears that you have upgraded " + "from an older version of the " + Product.current.getProductName() + " client.  You " + "need to re-enter your password one time.\n" + "Please enter a valid password.";
	static final String MESSAGE_INVALID_SCM_TOKEN = "Invalid SCM configuration: ";
	static final String MESSAGE_CANNOT_LOAD_SCM_PREFS = "Unable to load SCM configuration from disk";

	/**
	 * Limits the number of password retries.
	 */
	private static final int MAX_PW_RETRIES = 3;
}
