/*
 * Connects the client to a server over the JSON API, logs the user in and configures the client's
 * product features. establishJsonConnection first checks the server build against the client's
 * requirements, then runs the login retry loop. That loop may prompt for a password and stores the
 * resulting login ticket. It then picks a feature set from the server edition and disables any SCM
 * systems that set does not support. jsonLogin chains that connection step with a user lookup.
 * Each server call builds a fresh CollaboratorJsonApi from the current options, so changes made to
 * the options during login are seen by later calls.
 */
package com.welvitro.ccollab.client;

import com.welvitro.beans.ConfigUtils;
import com.welvitro.beans.IGlobalOptions;
import com.welvitro.beans.ISettableGlobalOptions;
import com.welvitro.ccollab.datamodel.DataModelUtils;
import com.welvitro.ccollab.datamodel.IFeatures;
import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ccollab.datamodel.manager.FeatureSetEnterprise;
import com.welvitro.ccollab.datamodel.manager.FeatureSetFree;
import com.welvitro.ccollab.datamodel.manager.FeatureSetProfessional;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
import com.welvitro.collaborator.client.exceptions.CollabClientInvalidInputException;
import com.welvitro.collaborator.json.api.CollaboratorJsonApi;
import com.welvitro.collaborator.json.api.ConnectionOptions;
import com.welvitro.collaborator.json.api.ServerInfoApi;
import com.welvitro.collaborator.json.api.SessionApi;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.EditionResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.MinimumJavaClientBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.ServerBuildResponse;
import com.welvitro.collaborator.json.interfaces.serverinfo.response.SystemGlobalValuesResponse;
import com.welvitro.collaborator.json.interfaces.user.response.UserInfo;
import com.welvitro.collaborator.json.utils.JsonUtils;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.URIUtils;
import com.welvitro.util.commons.ObjectUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.eclipse.core.runtime.OperationCanceledException;

public final class LoginUtils
{
	private static final Log LOG = LogFactory.getLog( LoginUtils.class );

	/**
	 * Built once at class load from Product.current, so it names whichever product is current at
	 * that moment.
	 */
	private static final String MESSAGE_PROMPT_COLLAB_URL = "Please enter the URL to the " + Product.current.getProductName() + " Server";
	private static final String ERROR_SERVER_TOO_OLD_FOR_JSON = "\nThe server might be too old for this client. This client must be used with a 9.0 or newer server!";
	private static final String ERROR_AUTHENTICATION_FAILED = "Could not authenticate using the username and password provided.";

	/**
	 * Compared with a strict less-than, so up to four authentication failures are absorbed and the
	 * fourth one raises the error.
	 */
	private static final int MAX_LOGIN_RETRIES = 3;

	private LoginUtils()
	{
		// hide constructor
	}

	/**
	 * Asks the user, through the client interface, for the URL of the collab server
	 */
	public static URL askForUrl( ICollabClientInterface clientInterface, URL defaultUrl ) throws CollabClientAskIOException, CollabClientServerConnectivityException, CollabClientInvalidInputException, OperationCanceledException
	{
		// The current default URL is offered as the suggested answer, so an interface that just
		// returns the default, such as NullClient, yields that URL.
		String userInputUrlString = clientInterface.askUser( MESSAGE_PROMPT_COLLAB_URL, ObjectUtils.toString( defaultUrl ) );
		// A blank answer, whether null, empty or whitespace only, is reported as a NO_URL
		// connectivity problem rather than as invalid input.
		if( StringUtils.isBlank( userInputUrlString ) )
		{
			throw new CollabClientServerConnectivityException( CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "No " + Product.current.getProductName() + " Server URL specified" );
		}
		URL userInputUrl;
		try
		{
			userInputUrl = new URL( userInputUrlString );
			// Runs inside the same try block, so a MalformedURLException from either the URL
			// constructor or this validation becomes CollabClientInvalidInputException.
			URIUtils.validateUrl( userInputUrl );
		}
		catch( MalformedURLException e )
		{
			throw new CollabClientInvalidInputException( "Invalid URL '" + userInputUrlString + "': " + e.getMessage(), e );
		}
		LOG.debug( "user input url '" + userInputUrl.toExternalForm() + "'" );
		return userInputUrl;
	}


	/**
	 * The compatibility rule itself lives in DataModelUtils; this method only turns a failed check
	 * into an INCOMPATIBLE_CLIENT exception whose message cites both builds and this client's
	 * build.
	 */
	private static void checkClientCompatibility( int minClientBuild, int serverBuild ) throws CollabClientIncompatibleVersionException
	{
		LOG.debug( "Current client version: " + Product.current.getProductBuild() );
		if( !DataModelUtils.isClientCompatibleWithServer( minClientBuild, serverBuild ) )
		{
			String product = Product.current.getProductName();
			String message = "This " + product + " client is not compatible with the server.  ";
			message += "This server requires a minimum " + product + " Client build of " + minClientBuild + " and the Client build should not be greater than the current Server build of " + serverBuild + ".";
			message += " This client build is " + Product.current.getProductBuild() + ".";
			throw new CollabClientIncompatibleVersionException( CollabClientServerConnectivityException.ConnectionErrorType.INCOMPATIBLE_CLIENT, message );
		}
	}

	/**
	 * Raises an OLD_SERVER exception, quoting the client's minimum server build, when
	 * DataModelUtils rejects the server build.
	 */
	private static void checkServerBuildHighEnough( int serverBuild ) throws CollabClientIncompatibleVersionException
	{
		LOG.debug( "Current server version: " + serverBuild );
		if( !DataModelUtils.isServerBuildHighEnough( serverBuild ) )
		{
			String message = "This " + Product.current.getProductName() + " Server build is too old.  ";
			message += "This client requires minimum " + Product.current.getProductName() + " Server build of " + Product.current.getMinimumJavaServerBuild();
			throw new CollabClientIncompatibleVersionException( CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, message );
		}
	}

	/**
	 * Builds a new API object from the current option values on each call. useMetadataInformation
	 * is true only for the login calls in retryLogin and false for every other caller here.
	 */
	private static CollaboratorJsonApi createJsonApi( IGlobalOptions options, ICollabClientInterface clientInterface, boolean useMetadataInformation )
	{

		// The retry count comes from a JVM system property and uses -1 as the fallback value when
		// the property is absent or does not parse.
		int retriesAmount = NumberUtils.parseInteger( System.getProperty( "com.welvitro.ccollab.http.retries" ), -1 );
		String clientGuid = ConfigUtils.getClientGuid();
		String userAgent = Product.current.getUserAgent();
		String productBuild = Integer.toString( Product.current.getProductBuild() );
		CollaboratorJsonApi jsonApi = new CollaboratorJsonApi();
		ConnectionOptions connectionOptions = jsonApi.getConnectionOptions();
		connectionOptions.setServerUrl( options.getUrl() );
		connectionOptions.setLogin( options.getUser() );
		connectionOptions.setPassword( options.getPassword() );
		connectionOptions.setProxyHost( options.getServerProxyHost() );
		connectionOptions.setProxyPort( options.getServerProxyPort() );
		connectionOptions.setOverriteTrustStoreInSSL( options.isOverwriteTrustStoreInSsl() );
		connectionOptions.setUserConfirmation( clientInterface );
		connectionOptions.setRetriesAmount( retriesAmount );
		connectionOptions.setClientGuid( clientGuid );
		connectionOptions.setUserAgent( userAgent );
		connectionOptions.setProductBuild( productBuild );
		connectionOptions.setMetadataEnable( useMetadataInformation );
		if( useMetadataInformation )
		{
			connectionOptions.setClientName( ConfigUtils.getClientGuid() );
			connectionOptions.setExpectedServerVersion( Integer.toString( Product.current.getProductBuild() ) );
			String clientId = String.valueOf( Product.current.getProductView().getId() );
			connectionOptions.setClientStringId( clientId );
		}

		return jsonApi;
	}

	//check the server build and client compatibility

	private static int jsonCheckServerBuild( ICollabClientInterface clientInterface, IGlobalOptions options ) throws CollabClientException
	{
		// The server build is checked before the minimum client build is requested. A server that
		// is too old therefore fails without the second request being made.
		CollaboratorJsonApi jsonApi = createJsonApi( options, clientInterface, false );
		ServerInfoApi serverInfoApi = jsonApi.serverInfoApi();

		ServerBuildResponse serverBuildResponse = serverInfoApi.getServerBuild();
		int serverBuild = serverBuildResponse.getServerBuild();
		checkServerBuildHighEnough( serverBuild );

		MinimumJavaClientBuildResponse minimumJavaClientBuildResponse = serverInfoApi.getMinimumJavaClientBuild();
		int minimumJavaClientBuild = minimumJavaClientBuildResponse.getMinimumJavaClientBuild();
		checkClientCompatibility( minimumJavaClientBuild, serverBuild );

		return serverBuild;
	}

	/**
	 * This will perform the following actions - check server build and client compatibility - log in to the Collaborator server - set the product
	 * features from the server edition
	 *
	 * @param clientInterface
	 * @param options
	 * @throws CollabClientServerUrlConnectionException
	 * @throws CollabClientIncompatibleVersionException
	 */
	public static void establishJsonConnection( ICollabClientInterface clientInterface, IGlobalOptions options ) throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException
	{
		try
		{
			int serverBuild = jsonCheckServerBuild( clientInterface, options );
			// The cast requires the options to be settable, because the login loop may store a
			// prompted password. Any other implementation fails here with a ClassCastException,
			// which the Throwable handler below wraps.
			retryLogin( ( ISettableGlobalOptions )options, clientInterface );
			String edition = "";
			// Only servers at build 10000 or above are asked for their edition. Older servers get
			// the enterprise feature set without a request.
			if( serverBuild >= 10000 )
			{
				CollaboratorJsonApi jsonApi = createJsonApi( options, clientInterface, false );
				EditionResponse editionResponse = jsonApi.serverInfoApi().getEdition();
				edition = editionResponse.getEdition();

				// The edition is matched case-insensitively, so "team" and "TEAM" both select the
				// professional set. An unrecognised edition falls through to the free set.
				switch( edition.toUpperCase() )
				{
					case "ENTERPRISE":
						Product.setFeatures( FeatureSetEnterprise.SINGLETON );
						break;
					case "TEAM":
						Product.setFeatures( FeatureSetProfessional.SINGLETON );
						break;
					case "FREE":
					default:
						Product.setFeatures( FeatureSetFree.SINGLETON );
				}
			}
			else
			{
				Product.setFeatures( FeatureSetEnterprise.SINGLETON );
			}

			// Has to follow the setFeatures call above, because it reads the feature set just
			// chosen.
			setSupportedScms();

			// This block makes an extra server request only when debug logging is on. Because it
			// sits inside the try, a failure here also ends up as a connectivity exception.
			if( LOG.isDebugEnabled() )
			{
				LOG.debug( "client version: " + Product.current.getProductName() + " version " + Product.current.getProductVersionNumber() + "." + Product.current.getProductInternalBuildNumber() );
				LOG.debug( "Connected to server build " + serverBuild );
				if( serverBuild >= 10000 )
				{
					LOG.debug( "Connected server edition: " + edition );
				}
				CollaboratorJsonApi jsonApi = createJsonApi( options, clientInterface, false );
				List<String> globals = new ArrayList<>( 5 );
				globals.add( "license-company-key" );
				globals.add( "license-node-id" );
				globals.add( "license-fixed-seats" );
				globals.add( "license-floating-seats" );
				globals.add( "license-expiration-date" );
				SystemGlobalValuesResponse response = jsonApi.serverInfoApi().getSystemGlobalValues( globals );
				Map<String, String> systemGlobalValues = response.getSystemGlobalValues();
				LOG.debug( "Server license company key: " + systemGlobalValues.get( "license-company-key" ) );
				LOG.debug( "Server license node ID: " + systemGlobalValues.get( "license-node-id" ) );
				LOG.debug( "Server license fixed seats:" + systemGlobalValues.get( "license-fixed-seats" ) );
				LOG.debug( "Server license floating seats: " + systemGlobalValues.get( "license-floating-seats" ) );
				// The expiration value is parsed as a count of seconds and multiplied by 1000 to
				// get the milliseconds Date expects. For example, 1700000000 becomes 1700000000000
				// ms. A missing or non-numeric value throws NumberFormatException, which is
				// wrapped below.
				String expiryDateStr = JsonUtils.getDateFormat().format( new Date( Long.parseLong( systemGlobalValues.get( "license-expiration-date" ) ) * 1000 ) );
				LOG.debug( "Server license upgrades until: " + expiryDateStr );
			}
		}
		catch( CollabClientIncompatibleVersionException e )
		{
			// Version incompatibility is rethrown unchanged so callers can tell it apart. Every
			// other failure, including CollabClientException from the login loop, is wrapped
			// below.
			throw e;
		}
		catch( Throwable t )
		{
			String errorMessage = t.getMessage();
			if( errorMessage == null )
			{
				// Covers exceptions that carry no message, such as a bare NullPointerException, so
				// the wrapped message is never "Unexpected Error: null".
				errorMessage = "Authentication unsuccessful, please try again.";
			}
			// No ConnectionErrorType is given, so callers can't branch on the error type for these
			// wrapped failures.
			throw new CollabClientServerConnectivityException( null, "Unexpected Error: " + errorMessage, t );
		}
	}

	private static void setSupportedScms()
	{
		// Each known SCM whose token is absent from the current feature set's supported tokens
		// gets disabled.
		IFeatures features = Product.getFeatures();
		List<IScmSystem> toDisable = new ArrayList<>();
		for( IScmSystem scmSystem : ScmUtils.SCMS )
		{
			if( !features.getSupportedScmTokens().contains( scmSystem.getToken() ) )
			{
				toDisable.add( scmSystem );
			}

		}
		// Disabling happens in a second pass, after iteration over ScmUtils.SCMS has completed.
		for( IScmSystem scmSystem : toDisable )
		{
			ScmUtils.disableScmSystem( scmSystem );
		}
	}

	/**
	 * This will authenticate with the Collaborator Server. The connection and version compatibility are checked and the user is logged in before
	 * the user information is looked up by login.
	 *
	 * @param options
	 * @param client
	 * @throws CollabClientException
	 */

	public static UserInfo jsonLogin( IGlobalOptions options, ICollabClientInterface client ) throws CollabClientServerConnectivityException, CollabClientException
	{
		// Connection, version checks and login must succeed before the user lookup, which relies
		// on the password or ticket state they leave in the options.
		establishJsonConnection( client, options );
		UserInfo userInfo = authenticateUserJson( options, client );
		return userInfo;
	}

	/**
	 * Writes a prompted password into the holder, or leaves the holder untouched when no password
	 * is obtained. On cancellation or prompt failure it also clears the saved login ticket.
	 * Cancellation is rethrown, whereas a prompt I/O error is only logged.
	 */
	private static void requirePassword( ICollabClientInterface clientInterface, ClosureReturn<String> password )
	{
		String retryWithPassword;
		try
		{
			retryWithPassword = clientInterface.askUserPassword( Product.current.getProductName() + " client credentials invalid.  Please supply a valid password." );
		}
		catch( OperationCanceledException e )
		{
			ConfigUtils.saveLoginTicketId( "" );
			throw e;
		}
		catch( CollabClientAskIOException e )
		{
			LOG.error( "Error prompting user for password", e );
			retryWithPassword = null;
			ConfigUtils.saveLoginTicketId( "" );
		}
		if( retryWithPassword != null )
		{
			password.set( retryWithPassword );
		}
	}

	public static UserInfo authenticateUserJson( IGlobalOptions options, ICollabClientInterface client ) throws CollabClientException
	{
		CollaboratorJsonApi jsonApi = createJsonApi( options, client, false );
		// Looks up the user by the login name in the options. That name is unchanged by
		// retryLogin, which only updates the password.
		UserInfo userInfo = jsonApi.systemAdminApi().usersApi().findByLogin( options.getUser() );

		return userInfo;
	}

	/*this method authenticate the user (either using login ticket or password provided by the client).
	it will obtain the login ticket if the current authentication type is not by login ticket.
	 */
	private static void retryLogin( ISettableGlobalOptions options, ICollabClientInterface clientInterface ) throws CollabClientException
	{
		// Counts only authentication failures. Invalid-ticket retries don't add to it.
		int authRetryAttemptNum = 0;
		while( true )
		{
			String currentPassword = options.getPassword();
			// A null password means either that none was configured or that a previous attempt
			// failed and cleared it. The user is then prompted, and the new password is marked as
			// user-provided so that a fresh ticket is requested.
			if( currentPassword == null )
			{
				ClosureReturn<String> requiredPassword = ClosureReturn.create();
				requirePassword( clientInterface, requiredPassword );
				currentPassword = requiredPassword.get();
				options.setPassword( currentPassword );
				options.setUserProvidedAuth( true );
			}
			CollaboratorJsonApi jsonApi = createJsonApi( options, clientInterface, true );
			SessionApi sessionApi = jsonApi.sessionApi();
			String currentUser = options.getUser();
			// A ticket cached on Product.current takes precedence. The saved ticket is used only
			// when the cached one is null.
			String currentLoginTicket = StringUtils.defaultString( Product.current.getCachedLoginTicketId(), ConfigUtils.getLoginTicketId() );
			// With no ticket, or with a password the user just typed, a new ticket is obtained
			// from the password. Otherwise the existing ticket is sent as is.
			boolean needLoginTicketCreation = StringUtils.isEmpty( currentLoginTicket ) || Boolean.TRUE.equals( options.isUserProvidedAuth() );//check login ticket created from password
			try
			{
				if( needLoginTicketCreation )
				{
					String loginTicket = sessionApi.getLoginTicket( currentUser, currentPassword );
					// The new ticket is persisted so later sessions can authenticate with it
					// instead of the password.
					ConfigUtils.saveLoginTicketId( loginTicket );
				}
				else
				{
					sessionApi.authenticate( currentUser, currentLoginTicket );
				}
				//means that we got it here breaking the while
				return;
			} //CollabClientException, for example, can be thrown on a missing json header
			catch( CollabClientException exception )
			{
				// The response is classified by searching the exception message for fixed
				// substrings. A change in the server's wording would send that case to the generic
				// rethrow.
				String errorMessage = exception.getMessage();
				if( errorMessage != null )
				{
					boolean isMissingJson = errorMessage.contains( "MissingJSON" );
					if( isMissingJson )
					{
						//This is mostly happening with old servers (older than 9.0 that has JSON interface).
						throw new CollabClientException( errorMessage + ERROR_SERVER_TOO_OLD_FOR_JSON );
					}

					boolean isTicketInvalid = errorMessage.contains( "Your ticket is invalid" );
					if( isTicketInvalid )
					{
						//after the ticket is invalidated, we skip to the next iteration 
						//(using same current password) with login ticket - create the 
						//new one later for the user to use.  
						Product.current.setCachedLoginTicketId( null );
						// Clearing both copies makes the next iteration's ticket empty, which
						// forces ticket creation from the same password.
						ConfigUtils.saveLoginTicketId( null );
					}
					else
					{
						boolean isAuthenticationFailed = errorMessage.contains( "AuthenticationFailed" );
						boolean isInvalidAuthentication = errorMessage.contains( "InvalidAuthentication" );

						if( isAuthenticationFailed || isInvalidAuthentication )
						{
							//means that we continue to the next iteration but we 
							//reset the password.
							options.setPassword( null );
							// For example, four failures in a row give counts 1 to 4, and only at
							// 4 does the check below throw.
							authRetryAttemptNum++;
						}
						else
						{
							//all other cases means we stop
							throw new CollabClientException( errorMessage );
						}
					}

					//when the current iteration (attempting to login) cross the "max times to login" limit,
					//then immediately stop and return the error to the client
					if( MAX_LOGIN_RETRIES < authRetryAttemptNum )
					{
						// Replaces the server's message with a fixed authentication-failed
						// message.
						throw new CollabClientException( ERROR_AUTHENTICATION_FAILED );
					}
				}
				else
				{
					//all other cases means we stop.
					throw new CollabClientException( errorMessage );
				}
			}
		}
	}

}
