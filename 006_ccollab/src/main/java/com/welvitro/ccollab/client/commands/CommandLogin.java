/*
 * Verifies a connection to the server and saves the settings that worked to the configuration
 * file. When no argument is given, execute first tries the stored configuration in non-interactive
 * mode. It then prompts for any missing URL, user or password and logs in again with exactly those
 * values. It saves the configuration only after that second login succeeds. Both attempts go
 * through loginProcess, which opens an engine and authenticates, and the caller closes that engine
 * at once because the login is only a check. Each proxy getter falls back to its deprecated alias
 * field when the primary field is null.
 */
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
 * Validates (or sets and validates) connections to the Collaborator Server.
 */
public class CommandLogin extends Command implements ICliCommand
{
	/**
	 * @param url New URL to server
	 */
	@Command.Argument
	@ValidateBean.Ordering(1)
	@ValidateBean.Optional
	@ValidateBean.Description( "New URL to server" )
	public void setUrl( URL url )
	{
		this.url = url;
	}
	
	public URL getUrl()
	{
		return url;
	}
	
	/**
	 * @param user New username
	 */
	@Command.Argument
	@ValidateBean.Ordering(2)
	@ValidateBean.Optional
	@ValidateBean.Description( "New username" )
	public void setUser( String user )
	{
		this.user = user;
	}
	
	public String getUser()
	{
		return user;
	}

	/**
	 * @param password New password
	 */
	@Command.Argument
	@ValidateBean.Ordering(3)
	@ValidateBean.Optional
	@ValidateBean.Description( "New password" )
	public void setPassword( String password )
	{
		this.password = password;
	}
	
	public String getPassword()
	{
		return password;
	}
	
	/**
	 * @deprecated alias for the server-proxy-host argument
	 */
	@Deprecated
	@ValidateBean.Optional
	@ValidateBean.Token( "server-proxy-host" )
	@ValidateBean.Description( "Alias for server-proxy-host argument" )
	@ValidateBean.Undocumented
	public void setLegacyServerProxyHost( String serverProxyHost )
	{
		this.legacyServerProxyHost = serverProxyHost;
	}
	
	/**
	 * @deprecated alias for the server-proxy-host argument
	 */
	@Deprecated
	public String getLegacyServerProxyHost()
	{
		return legacyServerProxyHost;
	}
	
	/**
	 * @param serverProxyHost New proxy server URL
	 */
    @ValidateBean.Optional
    @Command.Argument
    @ValidateBean.Ordering(4)
    @ValidateBean.Description("New proxy server URL")
    public void setServerProxyHost(String serverProxyHost)
    {
        this.serverProxyHost = serverProxyHost;
    }

    public String getServerProxyHost()
    {
        // Returns the server-proxy-host value if set, otherwise the legacy alias; for example,
        // with only the alias set to "proxy.local" this returns "proxy.local", and with neither
        // set it returns null, which execute treats as "not given".
        return StringUtils.defaultString(serverProxyHost, legacyServerProxyHost);
    }

	/**
	 * @deprecated alias for the server-proxy-port argument
	 */
	@Deprecated
	@ValidateBean.Optional
	@ValidateBean.Token( "server-proxy-port" )
	@ValidateBean.Description( "Alias for server-proxy-port argument" )
	@ValidateBean.Undocumented
	public void setLegacyServerProxyPort( String serverProxyPort )
	{
		this.legacyServerProxyPort = serverProxyPort;
	}
	
	/**
	 * @deprecated alias for the server-proxy-port argument
	 */
	@Deprecated
	public String getLegacyServerProxyPort()
	{
		return legacyServerProxyPort;
	}
	
	/**
	 * @param serverProxyPort New proxy server port
	 */
    @ValidateBean.Optional
    @Command.Argument
    @ValidateBean.Ordering(5)
    @ValidateBean.Description("New proxy server port")
    public void setServerProxyPort(String serverProxyPort)
    {
        this.serverProxyPort = serverProxyPort;
    }

    public String getServerProxyPort()
    {
        // Same fallback as getServerProxyHost: the primary server-proxy-port wins, otherwise the
        // legacy alias, otherwise null.
        return StringUtils.defaultString(serverProxyPort, legacyServerProxyPort);
    }

	@Override
	public boolean needsLogin()
	{
		// False because execute opens and authenticates its own connection from the arguments or
		// the stored configuration.
		return false;
	}

	@Override
	public boolean overrideNonInteractive()
	{
		return false;
	}

	@Override
	public boolean overrideQuiet()
	{
		return false;
	}

	/**
	 * Built once when the class loads, with the current product name spliced into the long
	 * description.
	 */
	public static final ICommandDescriptor DESCRIPTOR = new SimpleCommandDescriptor(
		CommandLogin.class,
		"login",
		"Verify and/or change connection to the server",
		"If no arguments are specified, this command will first try to use the existing configuration to connect to the "
			+ Product.current.getProductName() + " Server.\n"
			+ "\n"
			+ "If the url, user, or password arguments are not specified, the user will be prompted "
			+ "to supply the necessary configuration information.\n"
			+ "\n"
			+ "If the new configuration settings result in a valid connection to a "
			+ Product.current.getProductName() + " Server, they will be saved to the configuration file."
	);

	static final String MESSAGE_PROMPT_COLLAB_URL = "Please enter the URL to the "
		+ Product.current.getProductName() + " Server";

	static final String MESSAGE_PROMPT_PASSWORD = "Please enter your password: ";

	static final String MESSAGE_PROMPT_USERNAME = "Please enter your username: ";

	/**
	 * Null means the argument was not given; execute fills these fields in by prompting, and they
	 * stay set afterwards.
	 */
	private URL url;

	private String user;

	private String password;

	/**
	 * Opens a ticketless engine, then authenticates through the JSON API or through that engine.
	 * The engine is opened in both cases, and on success the caller owns it and must close it. An
	 * authentication failure closes the engine and propagates as an exception.
	 */
	private Engine loginProcess( ISettableGlobalOptions settableOptions, boolean isJsonUsed, URL url, String user, boolean isDebug, IProgressMonitor monitor ) throws CollabClientException
	{
		// First establish an engine connection without a login ticket
		Engine engine = LoginUtils.establishEngineConnectionTicketless( settableOptions, new NullClient() );
		// Stays false until one authentication path returns, so the finally block can tell success
		// from an exception.
		boolean authenticated = false;

		try
		{
			if( isJsonUsed )
			{
				// The JSON path authenticates with only the URL and user, without the engine. The
				// engine is still opened and returned, so the caller must close it either way.
				final UserInfo authUserInfo = LoginUtils.authenticateUserJson( url, user, isDebug );
				monitor.subTask( "Connected as: " + authUserInfo.getFullName() + " (" + authUserInfo.getLogin() + ")" );
			}
			else
			{
				final User authUser = LoginUtils.authenticateUser( engine, url, user, isDebug );

				monitor.subTask( "Connected as: " + authUser.getDisplayName() + " (" + authUser.getLogin() + ")" );
			}
			authenticated = true;
		}
		finally
		{
			if( !authenticated )
			{
				// Closes the engine only on failure, so the exception keeps propagating and no
				// connection is left open. On success the caller owns the engine.
				engine.close( false );
			}
		}

		return engine;
	}

	protected void executeJson( IProgressMonitor monitor ) throws CollabClientException
	{
		execute( monitor );
	}

	protected void execute( IProgressMonitor monitor )
		throws CollabClientException
	{
		final IGlobalOptions globalOptions = getGlobalOptions();

		//First try to use existing configuration
		if( url == null
			&& user == null
			&& password == null 
			&& getServerProxyHost() == null
			&& getServerProxyPort() == null
		) {
			// Reached only when none of url, user, password or proxy host/port was supplied,
			// counting the legacy aliases through the proxy getters.
			monitor.subTask( "Trying to login with existing configuration" );

			Engine engine = null;

			try
			{
				if( globalOptions.getUrl() == null )
				{
					// This exception is caught just below, so a missing stored URL only prints a
					// message and execution goes on to the prompts.
					throw new CollabClientServerConnectivityException( CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "'url' has not been configured" );
				}

				monitor.subTask( "Connecting to " + Product.current.getProductName() + " Server " + globalOptions.getUrl()  );

				// Non-interactive mode is set on the object from GlobalOptions.copy, not on the
				// command's own options, so this first attempt should not prompt.
				final ISettableGlobalOptions settableOptions = GlobalOptions.copy( globalOptions );

				//execute in non-interactive mode
				settableOptions.setNonInteractive(true);

				engine = loginProcess( settableOptions, globalOptions.isUseJsonApi(), globalOptions.getUrl(), globalOptions.getUser(), globalOptions.isDebug(), monitor );
			}
			catch( CollabClientServerConnectivityException ex )
			{
				// Only connectivity failures are absorbed here; any other CollabClientException
				// ends the command.
				log.debug( "Could not connect to server with existing configuration", ex );

				monitor.subTask( "Existing configuration did not work: " + ex.getMessage() );
			}
			finally
			{
				if ( engine != null )
				{
					// The engine is only needed to prove the login works, so it is closed whether
					// or not the attempt succeeded. Execution then continues to the prompts below.
					engine.close( false );
				}
			}

			monitor.subTask( " " );
		}

		final ICollabClientInterface clientInterface = getClient();
		// Each value missing from the arguments is asked for. The stored URL and user are offered
		// as defaults; the password has no default.
		if (url == null)
		{
			url = LoginUtils.askForUrl( clientInterface, globalOptions.getUrl() );
		}

		if( user == null )
		{
			user = clientInterface.askUser(MESSAGE_PROMPT_USERNAME, globalOptions.getUser());
		}

		if( password == null )
		{
			password = clientInterface.askUserPassword(MESSAGE_PROMPT_PASSWORD);
		}

		monitor.subTask( "Trying to login with new configuration" );

		Engine engine = null;

		try
		{
			monitor.subTask( "Connecting to " + Product.current.getProductName() + " Server " + url  );

			// A fresh options object holds only the values under test. The legacy-API and
			// user-provided-auth flags are carried over from the current configuration.
			GlobalOptions options = new GlobalOptions();
			options.setUrl(url);
			options.setUser(user);
			options.setPassword(password);
			options.setServerProxyHost(getServerProxyHost());
			options.setServerProxyPort(getServerProxyPort());
			options.setUseLegacyApi( globalOptions.isUseLegacyApi() );
			options.setUserProvidedAuth( globalOptions.isUserProvidedAuth() );

			// There is no catch here, so a failed login propagates after the finally and nothing
			// below is saved.
			engine = loginProcess( options, globalOptions.isUseJsonApi(), url, user, globalOptions.isDebug(), monitor );
		}
		finally
		{
			if ( engine != null )
			{
				engine.close( false );
			}
		}
		monitor.subTask( " " );

		monitor.subTask( "New configuration worked - saving configuration settings" );

		//Now write the options to the config file
		try
		{
			monitor.subTask( saveConfig( "url", url.toString() ) );
			monitor.subTask( saveConfig( "user", user ) );
		
			// When the server uses tickets, the password is never written. If a non-blank cached
			// ticket id exists, it is stored and any saved password is cleared. A blank ticket id
			// leaves both untouched.
			if ( Product.current.areTicketsEnabledOnServer() )
			{
				// do not store password if tickets are supported;
				// clear any previously stored password 
				String ticketId = Product.current.getCachedLoginTicketId();
				if ( StringUtils.isNotBlank( ticketId ) )
				{
					ConfigUtils.saveLoginTicketId( ticketId );
					ConfigUtils.clearPassword();
				}
			}
			else
			{
				monitor.subTask( saveConfig( "password", password ) );
			}
			
			// Saved even when null, in which case saveConfig reports the key as cleared.
			monitor.subTask( saveConfig( "server-proxy-host", getServerProxyHost() ) );
			monitor.subTask( saveConfig( "server-proxy-port", getServerProxyPort() ) );
			
			// Store the product token.
			ConfigUtils.saveProductToken( Product.getFeatures().getToken() );
	
		}		
		catch (IOException e)
		{
			// Settings saved before the failing key stay written; only the rest are skipped.
			throw new CollabClientException("Could not save new configuration to config file", e);	
		}
	}

	/**
	 * Wraps encryption errors with the key name and returns the status line. A null or empty value
	 * yields, for example, "Configuration key 'server-proxy-host' cleared."
	 */
	private static String saveConfig(String key, String value)
		throws IOException, CollabClientException
	{
		try
		{
			ConfigUtils.saveConfig(key, value);
		}
		catch (GeneralSecurityException e)
		{
			throw new CollabClientException("Could not save '" + key + "' because of encryption error", e);
		}
		return "Configuration key '" + key + "' " + (StringUtils.isEmpty(value) ? "cleared." : "saved.");
	}

	/**
	 * Primary proxy fields set by the documented arguments; they take precedence over the legacy
	 * aliases below.
	 */
	private String serverProxyHost;
    private String serverProxyPort;
	@Deprecated
	private String legacyServerProxyHost;
	@Deprecated
	private String legacyServerProxyPort;

	private static final Log log = LogFactory.getLog( CommandLogin.class );

}
