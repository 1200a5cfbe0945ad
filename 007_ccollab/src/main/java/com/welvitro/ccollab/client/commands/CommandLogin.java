package com.welvitro.ccollab.client.commands;

import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.GlobalOptions;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.beans.ValidateBean;
import com.welvitro.ccollab.client.CollabClientServerConnectivityException;
import com.welvitro.ccollab.client.ICollabClientInterface;
import com.welvitro.ccollab.client.LoginUtils;
import com.welvitro.ccollab.client.NullClient;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.jsonrpc.user.UserInfo;

import java.io.IOException;
import java.net.URL;
import java.security.GeneralSecurityException;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Implements the 'login' command.
 */
public class CommandLogin extends Command implements ICliCommand {

	/**
	 * Connection arguments from the command line. Null means "not given". execute() fills any that
	 * are still null from prompts, and the values it then holds are the ones saved.
	 */
	private URL url;
	private String user;
	private String password;
	/**
	 * Deprecated alias bound to the same "server-proxy-host" token. getServerProxyHost() uses it
	 * only when serverProxyHost is null.
	 */
	@Deprecated
	private String legacyServerProxyHost;
	private String serverProxyHost;
	@Deprecated
	private String legacyServerProxyPort;
	private String serverProxyPort;

	/**
	 * @return the new URL to use
	 */
	public URL getUrl() {
		return url;
	}
	
	/**
	 * @param url the new URL to use
	 */
	@Command.Argument @ValidateBean.Ordering(1) @ValidateBean.Optional @ValidateBean.Description("New URL to server")
	public void setUrl(URL url) {
		this.url = url;
	}
	
	/**
	 * @return the new username to use
	 */
	public String getUser() {
		return user;
	}
	
	/**
	 * @param user the new username to use
	 */
	@Command.Argument @ValidateBean.Ordering(2) @ValidateBean.Optional @ValidateBean.Description("New username")
	public void setUser(String user) {
		this.user = user;
	}
	
	/**
	 * @return the new password to use
	 */
	public String getPassword() {
		return password;
	}
	
	/**
	 * @param password the new password to use
	 */
	@Command.Argument @ValidateBean.Ordering(3) @ValidateBean.Optional @ValidateBean.Description("New password")
	public void setPassword(String password) {
		this.password = password;
	}

	/**
	 * Sets the deprecated alias for the server-proxy-host argument.
	 * @param legacyServerProxyHost the host to use for the HTTP proxy
	 */
	@ValidateBean.Token("server-proxy-host") @ValidateBean.Optional @ValidateBean.Undocumented @ValidateBean.Description("Alias for server-proxy-host argument")
	@Deprecated
	public void setLegacyServerProxyHost(String legacyServerProxyHost) {
		this.legacyServerProxyHost = legacyServerProxyHost;
	}

	/**
	 * The deprecated alias for the server-proxy-host argument.
	 */
	@Deprecated
	public String getLegacyServerProxyHost() {
		return legacyServerProxyHost;
	}

	/**
	 * Sets the server-proxy-host to the given host.
	 *
	 * @param serverProxyHost the host to use for the HTTP proxy
	 */
	@Command.Argument @ValidateBean.Ordering(4) @ValidateBean.Optional @ValidateBean.Description("New proxy server URL")
	public void setServerProxyHost(final String serverProxyHost) {
		this.serverProxyHost = serverProxyHost;
	}

	/**
	 * Gets the proxy server host to use for connections through the server.
	 *
	 * @return the host of the HTTP proxy server to use
	 */
	public String getServerProxyHost() {
		// The explicit argument wins, even when it is empty; the legacy alias is the fallback.
		// Returns null only when neither was set.
		return StringUtils.defaultString(serverProxyHost, legacyServerProxyHost);
	}

	/**
	 * Sets the deprecated alias for the server-proxy-port argument.
	 * @param legacyServerProxyPort the port to use for the HTTP proxy
	 */
	@ValidateBean.Token("server-proxy-port") @ValidateBean.Optional @ValidateBean.Undocumented @ValidateBean.Description("Alias for server-proxy-port argument")
	@Deprecated
	public void setLegacyServerProxyPort(String legacyServerProxyPort) {
		this.legacyServerProxyPort = legacyServerProxyPort;
	}

	/**
	 * The deprecated alias for the server-proxy-port argument.
	 */
	@Deprecated
	public String getLegacyServerProxyPort() {
		return legacyServerProxyPort;
	}

	/**
	 * Sets the server-proxy-port to the given value.
	 *
	 * @param serverProxyPort the port to use for the HTTP proxy
	 */
	@Command.Argument @ValidateBean.Ordering(5) @ValidateBean.Optional @ValidateBean.Description("New proxy server port")
	public void setServerProxyPort(final String serverProxyPort) {
		this.serverProxyPort = serverProxyPort;
	}

	/**
	 * Gets the proxy server port to use for connections through the server.
	 *
	 * @return the port of the HTTP proxy server to use
	 */
	public String getServerProxyPort() {
		// Same rule as the host: the explicit value first, then the legacy alias, then null.
		return StringUtils.defaultString(serverProxyPort, legacyServerProxyPort);
	}

	@Override
	public boolean needsLogin() {
		// No prior login is needed because execute() makes its own connection attempts.
		return false;
	}

	@Override
	public boolean overrideNonInteractive() {
		return false;
	}
	
	@Override
	public boolean overrideQuiet() {
		return false;
	}	
	
	public static final ICommandDescriptor DESCRIPTOR = 	new SimpleCommandDescriptor(
		CommandLogin.class,
		"login",
		"Verify and/or change connection to the server",
		"If no arguments are specified, this command will first try to use the existing configuration to connect to the "
		+ Product.current.getProductName() + " Server.\n\n"
		+ "If the url, user, or password arguments are not specified, the user will be prompted "
		+ "to supply the necessary configuration information.\n\n"
		+ "If the new configuration settings result in a valid connection to a "
		+ Product.current.getProductName() + " Server, they will be saved to the configuration file."
	);

	/**
	 * Log in to the server as the user with the given URL, username and password.
	 *
	 * @param settableOptions the new global options to apply for this connection attempt.
	 * @param isUseJsonApi true to authenticate through the JSON API
	 * @param url the new URL of the server to connect to
	 * @param login the new login of the user we will be logging in as
	 * @param isDebug whether debug mode is enabled
	 * @param monitor the progress monitor to report the connected user to
	 * @return an Engine connection that is open to the specified server
	 * @throws CollabClientException if an error is encountered trying to connect
	 */
	private Engine loginProcess(
			final ISettableGlobalOptions settableOptions,
            final boolean isUseJsonApi,
			final URL url,
			final String login,
			final boolean isDebug,
			final IProgressMonitor monitor)
	throws CollabClientException {
        // The engine is opened before authentication and returned still open, so the caller must
        // close it.
        Engine engine = LoginUtils.establishEngineConnectionTicketless(settableOptions, new NullClient());
        boolean authenticated = false;
        try {
        // The JSON path authenticates against the URL alone and does not use the engine, but the
        // engine is still returned.
        if (isUseJsonApi) {
            UserInfo authenticatedUserInfo = LoginUtils.authenticateUserJson(url, login, isDebug);
	        monitor.subTask("Connected as: " + authenticatedUserInfo.getFullName() + " (" + authenticatedUserInfo.getLogin() + ")");
        } else {
            User authenticatedUser = LoginUtils.authenticateUser(engine, url, login, isDebug);
	        monitor.subTask("Connected as: " + authenticatedUser.getDisplayName() + " (" + authenticatedUser.getLogin() + ")");
        }
        authenticated = true;
        } finally {
            if (!authenticated) {
                engine.close(false);
            }
        }
		return engine;
	}

	protected void executeJson(final IProgressMonitor monitor)
	throws CollabClientException {
		execute(monitor);
	}

	protected void execute(final IProgressMonitor monitor)
	throws CollabClientException {
		// The existing configuration. It supplies the probe values below and the defaults for the
		// prompts.
		IGlobalOptions options = getGlobalOptions();
		// if no connection arguments were given
		if (url == null && user == null && password == null && getServerProxyHost() == null && getServerProxyPort() == null) {
			// try going with the existing config
			monitor.subTask("Trying to login with existing configuration");
			Engine engine = null;
			// Only connectivity failures are swallowed here, so the command falls through to
			// prompting. Any other CollabClientException ends the command.
			try {
				// A missing URL is thrown as a connectivity error so that it is caught below like
				// an unreachable server.
				if (options.getUrl() == null) {
					throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "'url' has not been configured");
				}
				monitor.subTask("Connecting to " + Product.current.getProductName() + " Server " + options.getUrl());
				ISettableGlobalOptions settableOptions = GlobalOptions.copy(options);
				// The probe must never prompt, so non-interactive is forced on the options it
				// connects with.
				settableOptions.setNonInteractive(true);
				engine = loginProcess(settableOptions, options.isUseJsonApi(), options.getUrl(), options.getUser(), options.isDebug(), monitor);
			} catch (CollabClientServerConnectivityException x) {
				log.debug("Could not connect to server with existing configuration", x);
				monitor.subTask("Existing configuration did not work: " + x.getMessage());
			} finally {
				if (engine != null) {
					engine.close(false);
				}
			}
			// Even when the probe succeeds, execution continues to the prompts; the probe only
			// reports whether the old settings work.
			monitor.subTask(" ");
		}
		
		// Ask the user for connection information
		ICollabClientInterface clientInterface = getClient();
		// Prompts only for values not passed as arguments. URL and user default to the existing
		// configuration; the password has no default.
		if (url == null) {
			url = LoginUtils.askForUrl(clientInterface, options.getUrl());
		}
		if (user == null) {
			user = clientInterface.askUser(MESSAGE_PROMPT_USERNAME, options.getUser());
		}
		if (password == null) {
			password = clientInterface.askUserPassword(MESSAGE_PROMPT_PASSWORD);
		}

		monitor.subTask("Trying to login with new configuration");
		Engine engine = null;
		try {
			monitor.subTask("Connecting to " + Product.current.getProductName() + " Server " + url);
			// Built only from the values now held plus the legacy-API flag. No other existing
			// option is carried into this attempt.
			final GlobalOptions optionsFromPrompt = new GlobalOptions();
			optionsFromPrompt.setUrl(url);
			optionsFromPrompt.setUser(user);
			optionsFromPrompt.setPassword(password);
			optionsFromPrompt.setServerProxyHost(getServerProxyHost());
			optionsFromPrompt.setServerProxyPort(getServerProxyPort());
			optionsFromPrompt.setUseLegacyApi(options.isUseLegacyApi());
            // No catch here: a failed login propagates, and nothing below is saved.
            engine = loginProcess(optionsFromPrompt, options.isUseJsonApi(), url, user, options.isDebug(), monitor);
		} finally {
			if (engine != null) {
				engine.close(false);
			}
		}

		monitor.subTask(" ");

		monitor.subTask("New configuration worked - saving configuration settings");
		try {
			monitor.subTask(saveConfig("url", url.toString()));
			monitor.subTask(saveConfig("user", user));
			// With tickets enabled, the ticket is stored and any saved password removed. If the
			// ticket is blank, the password is neither saved nor cleared.
			if (Product.current.areTicketsEnabledOnServer()) {
				String loginTicketId = Product.current.getCachedLoginTicketId();
				if (StringUtils.isNotBlank(loginTicketId)) {
					ConfigUtils.saveLoginTicketId(loginTicketId);
					// clear password if it already exists and the server has tickets enabled
					ConfigUtils.clearPassword();
				}
			} else {
				monitor.subTask(saveConfig("password", password));
			}

			// Saved even when null, so an unset proxy clears the stored key.
			monitor.subTask(saveConfig("server-proxy-host", getServerProxyHost()));
			monitor.subTask(saveConfig("server-proxy-port", getServerProxyPort()));
			ConfigUtils.saveProductToken(Product.getFeatures().getToken());
		} catch (IOException e1) {
			// There is no rollback. Keys saved before the failing one stay written.
			throw new CollabClientException("Could not save new configuration to config file", e1);
		}
	}

	/**
	 * Saves one key and returns a status line. For example, ("user", "") gives "Configuration key
	 * 'user' cleared." and ("user", "bob") gives "... saved."
	 */
	private static String saveConfig(final String key, final String value)
	throws IOException, CollabClientException {
		try {
			ConfigUtils.saveConfig(key, value);
		} catch (GeneralSecurityException x) {
			throw new CollabClientException("Could not save '" + key + "' because of encryption error", x);
		}
		return "Configuration key '" + key + "' " + (StringUtils.isEmpty(value) ? "cleared." : "saved.");
	}
	
	final static String MESSAGE_PROMPT_COLLAB_URL = "Please enter the URL to the " + Product.current.getProductName() +  " Server";
	final static String MESSAGE_PROMPT_USERNAME = "Please enter your username: ";
	final static String MESSAGE_PROMPT_PASSWORD = "Please enter your password: ";
	private static final Log log = LogFactory.getLog(CommandLogin.class);
}
