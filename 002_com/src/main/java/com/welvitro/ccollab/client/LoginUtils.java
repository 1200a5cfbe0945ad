package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.welvitro.collaborator.client.exceptions.CollabClientException;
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
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.xmlrpc.IXmlRpcCollabII;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientConfig;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientEngineImplementation;
import com.welvitro.ccollab.datamodel.xmlrpc.XmlRpcClientFactory;
import com.welvitro.collections.ClosureReturn;
import com.welvitro.collections.Pair;
import com.welvitro.jsonrpc.ServerInfoService;
import com.welvitro.jsonrpc.SessionService;
import com.welvitro.jsonrpc.UserService;
import com.welvitro.jsonrpc.impl.BatchRequest;
import com.welvitro.jsonrpc.impl.JsonRequestException;
import com.welvitro.jsonrpc.impl.JsonRpcUtils;
import com.welvitro.jsonrpc.session.AuthenticationRequest;
import com.welvitro.jsonrpc.user.UserFindByLoginRequest;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.URIUtils;
import org.apache.commons.lang3.ObjectUtils;

import java.io.IOException;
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
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.xml.ws.http.HTTPException;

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
import org.eclipse.core.runtime.OperationCanceledException;

public final class LoginUtils {
  private static final Log LOG = LogFactory.getLog( LoginUtils.class );

  private static final String MESSAGE_PROMPT_COLLAB_URL = "Please enter the URL to the " 
    + Product.current.getProductName() + " Server";

  private static final int MAX_LOGIN_RETRIES = 3;
  
  private LoginUtils() {
    // not used
  }

  /**
   * The current URL is offered as the default. A blank answer throws NO_URL, and a malformed one
   * throws invalid input.
   */
  public static URL askForUrl( ICollabClientInterface clientInterface, URL defaultUrl ) 
  	throws CollabClientAskIOException, CollabClientServerConnectivityException, CollabClientInvalidInputException, OperationCanceledException {
  	
  	String userInputUrlString = clientInterface.askUser( MESSAGE_PROMPT_COLLAB_URL, ObjectUtils.toString( defaultUrl ));

  	// throw exception here if blank
    if( StringUtils.isBlank( userInputUrlString )) {
      throw new CollabClientServerConnectivityException( CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "No " + Product.current.getProductName() + " Server URL specified" );
    }

    URL userInputUrl;
    try {
      userInputUrl = new URL( userInputUrlString );
      URIUtils.validateUrl( userInputUrl );
    }
    catch (MalformedURLException e) {
      throw new CollabClientInvalidInputException( "Invalid URL '" + userInputUrlString + "': " + e.getMessage(), e );
    }

    LOG.debug( "user input url '" + userInputUrl.toExternalForm() + "'" );
    return userInputUrl;
  }

  /**
   * Only a missing URL is rejected. The password is never logged, only whether it is blank.
   */
  private static void checkConnectionSettings( XmlRpcClientConfig config ) throws CollabClientServerUrlConnectionException {
    // Do basic sanity checks on data provided
    if( config.getUrl() == null ) {
      throw new CollabClientServerUrlConnectionException( CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "No url specified.",
        "You must configure a url for " + Product.current.getProductName() );
    }

    // If we get here, we have enough data to try to connect to server.
    LOG.debug( "connecting to server with url='" + config.getUrl() + "' "
      + "user='" + config.getUsername() + "' "
      + "password='" + (StringUtils.isBlank( config.getPassword() ) ? "(blank)" : "(non-blank password)") + "'" );
  }

  /**
   * The message states both bounds: the server's minimum client build and the server build itself.
   */
  private static void checkClientCompatibility(int minClientBuild, int serverBuild) throws CollabClientIncompatibleVersionException {
    LOG.debug( "Current client version: " + Product.current.getProductBuild() );

    boolean okay = DataModelUtils.isClientCompatibleWithServer( minClientBuild, serverBuild );
    if( !okay ) {
      String product = Product.current.getProductName();
      final String message =
        "This " + product + " client is not compatible with the server.  This server requires a minimum "
          + product + " Client build of " + minClientBuild + " and the Client build should not be greater "
          + "than the current Server build of " + serverBuild + ". This client build is " + Product.current.getProductBuild() + ".";
      throw new CollabClientIncompatibleVersionException( CollabClientServerConnectivityException.ConnectionErrorType.INCOMPATIBLE_CLIENT, message );
    }
  }

  private static void checkServerBuildHighEnough( int serverBuild ) throws CollabClientIncompatibleVersionException {
    LOG.debug( "Current server version: " + serverBuild );

    boolean okay = DataModelUtils.isServerBuildHighEnough( serverBuild );
    if( !okay ) {
      final String message =
        "This " + Product.current.getProductName() + " Server build is too old.  This client "
          + "requires minimum " + Product.current.getProductName() + " Server build of " + Product.current.getMinimumJavaServerBuild();
      throw new CollabClientIncompatibleVersionException( CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, message );
    }
  }


  private static Engine establishEngineConnection( XmlRpcClientConfig config )
    throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException,
    CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException
  {
    Engine engine = null;
    try {

      // blows up if no url,
      checkConnectionSettings( config );

      // this next bit sends off the initial connection request to the server
      XmlRpcClientEngineImplementation xmlRpcClient =
        new XmlRpcClientEngineImplementation( "ccollab4", config );

      engine =
        new Engine.Builder( xmlRpcClient, xmlRpcClient.getLargeContentStore() ).getEngine();

      // The server build is checked before client compatibility, so an old server is reported as
      // OLD_SERVER even if the client check would also fail.
      int serverBuild = engine.getServerBuild();

      // blows up if a problem
      checkServerBuildHighEnough( serverBuild );

      // blows up if a problem
      checkClientCompatibility( engine.getMinimumJavaClientBuild(), serverBuild );

      // Features are set only after both version checks pass. setSupportedScms reads them, so it
      // must come after this.
      Product.setFeatures( xmlRpcClient.getLicensedFeatures() );
      Product.current.setCachedServerVersion( xmlRpcClient.getServerBuild() );

      // sets the fine grain features enabled/disabled for each SCM
      setSupportedScms();

      if( LOG.isDebugEnabled() ) {
        final String product = Product.current.getProductName();
        final String productVersion = Product.current.getProductVersionNumber();
        final String productBuild = Product.current.getProductInternalBuildLabel();
        LOG.debug( "client version: " + product + " version " + productVersion + "." + productBuild );
        // we could do other calculations here, like estimate time to expiration
        LOG.debug( "Connected to server build " + engine.getServerBuild() );
        SystemGlobals globals = engine.getSystemGlobals();
        LOG.debug( "Server license company key: " + globals.getLicenseCompanyKey() );
        LOG.debug( "Server license node ID: " + globals.getServerLicenseNodeIDString() );
        LOG.debug( "Server license fixed seats:" + globals.getLicenseFixedUsers() );
        LOG.debug( "Server license floating seats: " + globals.getLicenseFloatingUsers() );
        LOG.debug( "Server license upgrades until: " + globals.getLicenseExpirationDate() );
      }
        
      return engine;
    }
    catch( CollabClientIncompatibleVersionException e ) {
      if( engine != null ) {
        engine.close( false );
      }
      throw e;
    }
    catch( Throwable t ) {
      if( engine != null ) {
        engine.close( false );
      }
      ClientExceptionExpert.analyze( config, t );
      throw new CollabClientServerConnectivityException( null, "Unexpected Error: " + t.getMessage(), t );
    }
  }

  public static Engine establishJsonConnection( ICollabClientInterface clientInterface, IGlobalOptions options )
      throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException,
      CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException
    {
      XmlRpcClientConfig config = new XmlRpcClientConfig( options ).setClientInterface( clientInterface );
      
      try {
	      // blows up if no url,
	      checkConnectionSettings( config );
	
	      // this next bit sends off the initial connection request to the server
	      XmlRpcClientEngineImplementation xmlRpcClient =
	        new XmlRpcClientEngineImplementation( "ccollab4", config );
	      
	      // The server build comes over XML-RPC. The minimum client build comes from the JSON
	      // batch below.
	      int serverBuild = xmlRpcClient.getServerBuild();
	      
	      // Batch and send off requests to each JSON service
	      BatchRequest batch = new BatchRequest( options.getUrl().toExternalForm() );          
	      ServerInfoService serverInfoSvc = JsonRpcUtils.create( ServerInfoService.class, batch );
	      // The response object is read only after batch.send, which carries the queued call.
	      ServerInfoService.MinimumJavaClientBuildResponse minimumJavaClientBuildResponse = serverInfoSvc.getMinimumJavaClientBuild();                
	      try {
	        batch.send( options.isDebug() );
	      } catch( JsonRequestException e ) {
	        throw new CollabClientInvalidInputException( e.getMessage() );
	      } catch( IOException e ) {
	        throw new CollabClientException( e );
	      } catch( HTTPException e ) {
		        // An HTTP error on this first JSON request is taken to mean the server has no JSON
		        // API.
		        throw new CollabClientException( "You are running a Collaborator server version prior to 9.0, "
		        		+ "which does not support the JSON API.  We recommend that you downgrade your client to match " 
		        		+ "the Collaborator server's version.");
	      }
	      
	      int minimumJavaClientBuild = xmlRpcClient.getMinimumJavaClientBuild();
      
	      // Set minimumJavaClientBuild from the JSON request result
	      minimumJavaClientBuild = minimumJavaClientBuildResponse.getMinimumJavaClientBuild();          
	      // blows up if a problem
	      checkServerBuildHighEnough( serverBuild );   
	
	      // blows up if a problem
	      checkClientCompatibility( minimumJavaClientBuild, serverBuild );
	
	      Product.setFeatures( xmlRpcClient.getLicensedFeatures() );
	      Product.current.setCachedServerVersion( xmlRpcClient.getServerBuild() );
	
	      // sets the fine grain features enabled/disabled for each SCM
	      setSupportedScms();
	
	      if( LOG.isDebugEnabled() ) {
	        final String product = Product.current.getProductName();
	        final String productVersion = Product.current.getProductVersionNumber();
	        final String productBuild = Product.current.getProductInternalBuildLabel();
	        LOG.debug( "client version: " + product + " version " + productVersion + "." + productBuild );
	        // we could do other calculations here, like estimate time to expiration
	        LOG.debug( "Connected to server build " + serverBuild );
	        
	        // SystemGlobalValues JSON call batch
	        batch = new BatchRequest( options.getUrl().toExternalForm() );
	        ServerInfoService serverInfoSvc1 = JsonRpcUtils.create( ServerInfoService.class, batch );
	        ServerInfoService.SystemGlobalValuesRequest request = JsonRpcUtils.create(ServerInfoService.SystemGlobalValuesRequest.class);
	        // These names must match the keys read from the result below.
	        List<String> globals = new ArrayList<String>(5);
	        globals.add("license-company-key");
	        globals.add("license-node-id");
	        globals.add("license-fixed-seats");
	        globals.add("license-floating-seats");
	        globals.add("license-expiration-date");
	        request.setSystemGlobalValuesNames(globals);
	        ServerInfoService.SystemGlobalValuesResponse response = serverInfoSvc1.getSystemGlobalValues( request );
	
	        try {
	          batch.send( true );
	        } catch( JsonRequestException e ) {
	          throw new CollabClientInvalidInputException( e.getMessage() );
	        } catch( IOException e ) {
	          throw new CollabClientException( e );
	        }
	
	        // Parse SystemGlobalValues results
	        Map<String, String> systemGlobalValues = response.getSystemGlobalValues();
	
	        LOG.debug( "Server license company key: " + systemGlobalValues.get( "license-company-key" ) );
	        LOG.debug( "Server license node ID: " + systemGlobalValues.get( "license-node-id" ) );
	        LOG.debug( "Server license fixed seats:" + systemGlobalValues.get( "license-fixed-seats" ) );
	        LOG.debug( "Server license floating seats: " + systemGlobalValues.get( "license-floating-seats" ) );
	
	        // Server returns seconds since UNIX epoch as expiry date, convert to Java date with Date constructor
	        String expiryDateStr = JsonRpcUtils.DATE_FORMAT.format( new Date( Long.parseLong( systemGlobalValues.get( "license-expiration-date" ) ) * 1000L ) );          
	        LOG.debug( "Server license upgrades until: " + expiryDateStr ); 
	      }
	        
	      return new Engine.Builder( xmlRpcClient, xmlRpcClient.getLargeContentStore() ).getEngine();
      }
      catch( CollabClientIncompatibleVersionException e ) {
        throw e;
      }
      catch( Throwable t ) {
        // Same handling as the XML-RPC path: incompatibility passes through, and everything else
        // is analyzed and then wrapped.
        ClientExceptionExpert.analyze( config, t );
        throw new CollabClientServerConnectivityException( null, "Unexpected Error: " + t.getMessage(), t );
      }
  }
  
  public static Engine establishEngineConnection( IGlobalOptions options, ICollabClientInterface clientInterface ) throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException {

    XmlRpcClientConfig config = new XmlRpcClientConfig( options ).setClientInterface( clientInterface  );

    String loginTicketId = ConfigUtils.getLoginTicketId();
    if( StringUtils.isNotBlank( loginTicketId )) {
      // The ticket header is added only when a ticket is stored. An absent or blank ticket sends
      // no header.
      config.addHeader( "WWW-authenticate-CodeCollabTicket", loginTicketId );
    }
    
    // The JSON path builds its own config from the options, so the ticket header added above does
    // not reach it.
    if ( options.isUseJsonApi() ) {
    	return establishJsonConnection( clientInterface, options );
    }
    else {
    	return establishEngineConnection( config );
    }

  }
  /**
   * Same as establishEngineConnection but never adds the login ticket header.
   */
  public static Engine establishEngineConnectionTicketless( IGlobalOptions options, ICollabClientInterface userConfirmation ) throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException {
    XmlRpcClientConfig config = new XmlRpcClientConfig( options ).setClientInterface( userConfirmation );
    if ( options.isUseJsonApi() ) {
    	return establishJsonConnection( userConfirmation, options );
    }
    else {
    	return establishEngineConnection( config );
    }
  }
  
  /**
   * Every SCM whose token is not among the licensed SCM tokens is disabled. None is ever
   * re-enabled here.
   */
  private static void setSupportedScms() {
    IFeatures features = Product.getFeatures();      
    List<IScmSystem> toDisable = new ArrayList<IScmSystem>();

    // Candidates are collected first and disabled afterwards, so the loop over SCMS finishes
    // before anything is disabled.
    for( IScmSystem scmSystem : ScmUtils.SCMS ) {
      if( !features.getSupportedScmTokens().contains( scmSystem.getToken() ) ) {
        toDisable.add( scmSystem );            
      }
    }

    for( IScmSystem scmSystem : toDisable ) {
      // And do the disabling
      ScmUtils.disableScmSystem( scmSystem );
    }
  }

  /**
   * Connect to server using information provided in <code>options</code>, checking for
   * version and license compliance, and load the user given in the options.
   * <p>
   *
   * @param options  holds basic information about server, user, password, etc.  Also
   * holds xmlclient tracing / debug flags.
   * @param client the interface for communication with the user, using the implementing product's UI.
   * @return the authenticated user
   * @throws CollabClientException a specific Exception relating to the issue encountered. These specific
   * exceptions can be used to diagnose problems and for recovery.
   */
  public static User login( IGlobalOptions options, ICollabClientInterface client )
    throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException,
    CollabClientServerConnectivityException, CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException, CollabClientException
  {
    Engine engine = establishEngineConnection( options, client );
    User user = null;
    try {
      user = authenticateUser( engine, options.getUrl(), options.getUser(), options.isDebug() );
      return user;
    }
    finally {
      // The engine is closed only when authentication did not produce a user, including when it
      // threw. On success the caller owns the open engine.
      if( user == null && engine != null ) {
        engine.close( false );
      }
    }
  }
  
  public static UserInfo jsonLogin( IGlobalOptions options, ICollabClientInterface client )
	    throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException,
	    CollabClientServerConnectivityException, CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException, CollabClientException
	  {
	    // This performs the version and feature checks. The user is then looked up by login over
	    // JSON.
	    establishJsonConnection( client, options );
	    UserInfo userInfo = null;
	    
	    userInfo = authenticateUserJson( options.getUrl(), options.getUser(), options.isDebug() );
	    return userInfo;
	  }

  /** Logout of current session (session is tied to login ticket) */
  public static void logout( IGlobalOptions options )
    throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException,
    CollabClientServerConnectivityException, CollabClientUserDoesNotExistException, CollabClientException
  {
    String loginTicketId = StringUtils.defaultString( ConfigUtils.getLoginTicketId() );
    // Without a stored ticket there is no session to end, and the server is not contacted.
    if( StringUtils.isNotBlank( loginTicketId )) {

      // note about misleading nature of the "ClientInterface" feature -
      // here, we don't need one, as it only applies to reading config values,
      // and we are logging out - do something that applies _only_ to global options.
      XmlRpcClientConfig config = new XmlRpcClientConfig( options ).setClientInterface( new NullClient() );

      try {
        int serverBuild;
	    if ( options.isUseJsonApi() ) {
	    	serverBuild = jsonLogout( options, loginTicketId );
	    }
	    else {
	        // The same ticket both authenticates this request and asks the server to invalidate
	        // it. Building the engine below sends that request.
	        config.addHeader( "WWW-authenticate-CodeCollabTicket", loginTicketId );
	        config.addHeader( "WWW-invalidate-CodeCollabTicket", loginTicketId );
	        checkConnectionSettings( config );
	        XmlRpcClientEngineImplementation xmlRpcClient =
	          new XmlRpcClientEngineImplementation( "ccollab4", config );
	        Engine engine =
	          new Engine.Builder( xmlRpcClient, xmlRpcClient.getLargeContentStore() ).getEngine();
	        try {
	          serverBuild = engine.getServerBuild();
	        }
	        finally {
	          engine.close( false );
	        }
	    }
	    
        // The server build is still checked during logout, so an old server fails here.
        checkServerBuildHighEnough( serverBuild );
      }
      catch( DataModelException e ) {
        try {
          ClientExceptionExpert.analyze( config, e );
        }
        catch( CollabClientLoginCredentialsInvalidException e1 ) {
          // ignore - this can happen, but is safe to ignore, as we're logging out.
        }
      }
    }
  }
  
  private static int jsonLogout( IGlobalOptions options, String loginTicketId )
		    throws CollabClientException {
	    // Batch and send off requests to each JSON service
	    BatchRequest batch = new BatchRequest( options.getUrl().toExternalForm() );
	    ServerInfoService serverInfoSvc = JsonRpcUtils.create( ServerInfoService.class, batch );
	    SessionService sessionSvc = JsonRpcUtils.create( SessionService.class, batch );
	    // The build query and the logout are queued in one batch and go out in the single send
	    // below. The build response is read only after that.
	    ServerInfoService.ServerBuildResponse serverBuildResponse = serverInfoSvc.getServerBuild();
	    AuthenticationRequest request = JsonRpcUtils.create( AuthenticationRequest.class );
	    request.setTicket( loginTicketId );
	    sessionSvc.logout( request );
	    try {
	    	batch.send( options.isDebug() );
	    } catch( JsonRequestException e ) {
	    	throw new CollabClientInvalidInputException( e.getMessage() );
	    } catch( IOException e ) {
	    	throw new CollabClientException( e );
	    }
	    return serverBuildResponse.getServerBuild();
  }

  /** returns a Function that will return a new instance of the XmlRpc client interface when applied. */
  private static Function<Pair<IGlobalOptions,ICollabClientInterface>, IXmlRpcCollabII> funcCreateXmlRpcInterface() {
    return new Function<Pair<IGlobalOptions,ICollabClientInterface>, IXmlRpcCollabII>() {
      @Override
      public IXmlRpcCollabII apply( Pair<IGlobalOptions,ICollabClientInterface> input ) {
        IGlobalOptions options = input.getA();
        ICollabClientInterface clientInterface = input.getB();

        // Make a new config each time this is applied.
        XmlRpcClientConfig config = new XmlRpcClientConfig( options ).setClientInterface( clientInterface );
        // The ticket is read again on every apply, so each new client uses the ticket stored at
        // that moment.
        String loginTicketId = ConfigUtils.getLoginTicketId();
        
        if( StringUtils.isNotBlank( loginTicketId )) {
          config.addHeader( "WWW-authenticate-CodeCollabTicket", loginTicketId );
        }

        config.setProcessHttpResponse(
            new Function<HttpMethodBase, Object>() {
              @Override
              public Void apply( HttpMethodBase method ) {
                // Every HTTP response is checked for a ticket header. A missing header, a null
                // value or a blank value leaves the cached ticket untouched.
                final Header loginTicketHeader = method.getResponseHeader( "WWW-authenticate-CodeCollabTicket" );
                final String loginTicketId;
                if( null == loginTicketHeader
                  || null == ( loginTicketId = loginTicketHeader.getValue() )) {
                  return null;
                }

                if( StringUtils.isNotBlank( loginTicketId )) {
                  LOG.debug( "Login ticket received from server." );
                  Product.current.setCachedLoginTicketId( loginTicketId );
                }
                
                return null;
              }
            }
          );

        // Calls through this client go to the "ccollab-ii" handler.
        return XmlRpcClientFactory.getInstance(
          IXmlRpcCollabII.class,
          XmlRpcClientFactory.getXmlRpcClient( config ),
          "ccollab-ii" );
      }
    };
  }

  /**
   * Connect to server using information provided in <code>options</code>, checking for
   * version and license compliance.
   *
   * @param options  holds basic information about server, user, password, etc.  Also
   * holds xmlclient tracing / debug flags.
   * @param clientInterface the interface for communication with the user, using the implementing product's UI.
   * @return the verified compatible connection to the server, as rawXmlRpcObject, and the Collaborator server's build
   * @throws CollabClientException a specific Exception relating to the issue encountered. These specific
   * exceptions can be used to diagnose problems and for recovery.
   */
  public static Pair<IXmlRpcCollabII, Integer> getXmlClient(
    IGlobalOptions options, ICollabClientInterface clientInterface )
    throws CollabClientServerConnectivityException,
    CollabClientIncompatibleVersionException
  {
    // The URL is checked before any client is built, so a missing URL never reaches the proxy or
    // prompts the user.
    if( options.getUrl() == null ) {
      throw new CollabClientServerUrlConnectionException( CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "No URL specified.",
        "You must configure a URL for " + Product.current.getProductName() );
    }
    Function<Pair<IGlobalOptions, ICollabClientInterface>, IXmlRpcCollabII> funcCreateRawClient =
      funcCreateXmlRpcInterface();
    final IXmlRpcCollabII client =
      wrapRawXmlRpc( funcCreateRawClient, IXmlRpcCollabII.class, options, clientInterface );

    // This is the first call through the proxy. It is where a wrong password is detected and the
    // user may be asked again.
    int serverBuild = client.getServerBuild();
    int minClientBuild = client.getMinimumClientBuild();
    
    checkServerBuildHighEnough( serverBuild );
    checkClientCompatibility( minClientBuild, serverBuild );
    
    // Licensed features from the server are layered over the features already set, not put in
    // their place.
    Product.setFeatures( DataModelUtils.getDictionaryBackedFeatures(
      client.getLicensedFeatures(),
      Product.getFeatures() ));

    setSupportedScms();
    
    return Pair.of( client, serverBuild );
  }

  /**
   * Returns a proxy class that wraps the raw XmlRpc interface, catching
   * invalid username/password errors and asking the user for the password if
   * the password passed in is incorrect.
   *
   * @param rawClientFactory       closure that would create a new (the initial one and all others on retry calls)
   *                               XmlRpc interface object.
   * @param ccollabIIInterfaceType the interface type of the class in the above closure object.
   * @return a proxy that wraps, and can retry authentication on, new instances of the provided clients.
   */
  private static <I> I wrapRawXmlRpc(
    final Function<Pair<IGlobalOptions, ICollabClientInterface>, I> rawClientFactory,
    final Class<I> ccollabIIInterfaceType,
    final IGlobalOptions options,
    final ICollabClientInterface clientInterface
  )
  {

    // One holder is shared by every call made through this proxy, so a password accepted on one
    // call is reused by later calls without asking again.
    final ClosureReturn<String> password = ClosureReturn.create();
    password.set( options.getPassword() );
    
    return (I) Proxy.newProxyInstance(
      LoginUtils.class.getClassLoader(),
      new Class[] { ccollabIIInterfaceType },
      new InvocationHandler() {
        @Override
        public Object invoke( Object proxy, Method method, Object[] args ) throws Throwable {
          boolean retry = true;
          int authRetryAttemptNum = 0;
          while( retry ) {
            // N.B. Retry logic should always recreate the XMLRPC client, as otherwise cached
            // calls are used that have had the stricken username/password applied.

            try {

              // Make a copy of the options, and set the presumably new password.
              ISettableGlobalOptions settableOptions = GlobalOptions.copy( options );
              settableOptions.setPassword( password.get() );
            
              // Create a new client from the copied options, so the password
              // currently held is the one used.
              I proxied = rawClientFactory.apply( Pair.of( (IGlobalOptions) settableOptions, clientInterface ));
              //
              // This is the actual call in; the returned value is returned, and any exception
              // other than "InvocationTargetException" propagates directly.
              //
              Object result = method.invoke( proxied, args );
              // The caller is told of a successful authorization only if a new password was asked
              // for, or if the ticket cached from this response differs from the stored one. A
              // first-try success with an unchanged ticket reports nothing.
              if((   0        != authRetryAttemptNum // since we asked for credentials again
                ||   !StringUtils.equals( Product.current.getCachedLoginTicketId(),
                       ConfigUtils.getLoginTicketId() ))) 
              {
                // since login succeeded, update password. An alternate scenario
                // is if this authentication request actually updated the server's ticket.
                clientInterface.handleAuthorizationResponse(
                  new AuthorizationResponseInfo()
                    .setIsSuccess( true )
                    .setPassword( password.get() ));

              }
              return result;
            }
            catch( InvocationTargetException tbl ) {
              final CollabClientServerConnectivityException connectionException =
                getConnectionExceptionIfRecognized( tbl.getTargetException(), options );

              // The case under consideration here is the situation where we get an
              // authentication exception from the server due to the supplied password
              // being incorrect.  Handling this and retrying is required, as the previously
              // used password may have been incorrectly cached into the XML RPC http client,
              // so we need to roll the request completely again.
              if( connectionException instanceof CollabClientLoginCredentialsInvalidException ) {
                // in this case, ask user for another password, and call again.

                retry = MAX_LOGIN_RETRIES > authRetryAttemptNum++; // the ++ is on "authRetryAttemptNum"
                if( retry ) {
                  final String retryWithPassword =
                    clientInterface.askUserPassword(
                      Product.current.getProductName()
                        + " client credentials invalid.  Please supply a valid password." );
                  // A null answer ends the retries. It falls through and the credentials exception
                  // is thrown.
                  if( null != retryWithPassword ) {
                    password.set( retryWithPassword );
                    continue;
                  } // else, fall through to bail
                } // else - fall through
              }

              if( connectionException != null ) {
                throw connectionException;
              }

              // This is not a recognized connectivity problem, so the exception the raw client
              // itself threw is rethrown, not the reflection wrapper.
              throw tbl.getCause();
            }
          } // explicitly drop out main while so all return points are clear.
          throw new RuntimeException(
            "XmlRpc request returned unsuccesfully but no exception was thrown." );
        }
      }
    );
  }

  static URL getXmlRpcUrl( URL url ) {
    try {
      // The XML-RPC endpoint path is appended to the server URL. A MalformedURLException is not
      // expected for a URL that is already valid, so it becomes a RuntimeException.
      return URIUtils.appendUrl( url, "/xmlrpc/secure" );
    }
    catch( MalformedURLException mue ) {
      // should never happen
      throw new RuntimeException( "Internal error - could not build URL", mue );
    }
  }

  /**
   * Every JSON request error is reported as an invalid login. The server's message appears only in
   * the debug log.
   */
  public static UserInfo authenticateUserJson( URL url, String login, boolean isDebug ) throws CollabClientException {
	    // Batch and send off requests to each JSON service
	    BatchRequest batch = new BatchRequest( url.toExternalForm() );
        UserService userSvc = JsonRpcUtils.create( UserService.class, batch );
        UserFindByLoginRequest userFindByLoginRequest = JsonRpcUtils.create( UserFindByLoginRequest.class );
        userFindByLoginRequest.setLogin(login);
        // The returned object is filled only by batch.send below.
        UserInfo userInfo = userSvc.findUserByLogin( userFindByLoginRequest );
	    
	    try {
	    	batch.send( isDebug );
		    return userInfo;
	    } catch( JsonRequestException e ) {
	    	LOG.debug( "JsonRequestException, cause: " + e.getMessage() );
	    	throw new CollabClientInvalidInputException( "The user login given is not valid, please check your credentials and try again." );
	    } catch( IOException e ) {
	    	throw new CollabClientException( e );
	    }

}

  public static User authenticateUser( Engine engine, URL url, String login, boolean isDebug )
    throws CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException, CollabClientException {
    LOG.debug( "Loading user: " + login );

    try {
      User user = engine.userByLogin( login );
      // An unknown login comes back as null and is reported as a missing user.
      if( user == null ) {
        throw new CollabClientUserDoesNotExistException( login );
      }
      return user;
    }
    // This is the code which looks for "Not authorized" session, and when it is hit,
    // it bails, even with the generic XmlRpcException.  We could probably do more here, but
    // for now as long as we know it has bogus login credentials we can handle gracefully.
    // TODO lvl2 clean: Should more specifically detect a CollabClientClosedSessionException.
    catch( DataModelException dme ) {
      Throwable cause = dme.getCause();
      if( cause instanceof XmlRpcException ) {
        XmlRpcException xre = (XmlRpcException) cause;
        // Only the exact "Not authorized" message is treated as bad credentials. Any other
        // DataModelException is rethrown unchanged.
        if( "Not authorized".equals( xre.getMessage() )) {
          throw new CollabClientLoginCredentialsInvalidException( login );
        }
        throw dme;
      }
      throw dme;
    }
  }

  /**
   * Maps a low-level failure to a connectivity exception with a specific error type. Returns null
   * when the failure is not recognized.
   */
  static CollabClientServerConnectivityException getConnectionExceptionIfRecognized(
    Throwable wrappedTbl, 
    final IGlobalOptions options)
  {
    // A proxy reports an undeclared checked exception this way. If there is no cause, the wrapper
    // itself is kept.
    if( wrappedTbl instanceof UndeclaredThrowableException ) {
      wrappedTbl = ObjectUtils.defaultIfNull( wrappedTbl.getCause(), wrappedTbl );
    }

    if( wrappedTbl instanceof XmlRpcException ) {
      // Any XmlRpcException with a cause, including its subclasses, is replaced by that cause.
      // Only causeless ones reach the XmlRpc checks below. The proxy wrapper is stripped first, so
      // an XmlRpcException inside it is unwrapped as well.
      wrappedTbl = ObjectUtils.defaultIfNull( wrappedTbl.getCause(), wrappedTbl );
    }
    final Throwable tbl = wrappedTbl;

    // The connection was refused at the host, so the machine was reached but nothing answered on
    // the port.
    if( tbl instanceof ConnectException ) {

      // possible invalid port
      return new CollabClientServerConnectivityException(
        CollabClientServerConnectivityException.ConnectionErrorType.ACCESSED_SERVER_MACHINE_BUT_COLLAB_SERVER_NOT_RUNNING,
        "Could not connect to server: " + tbl.getMessage(), tbl );
    }
    else if( tbl instanceof UnknownHostException ) {

      // note that "UnknownHostException" could refer to an error in the server host name
      // or the proxy server host name, so we need to analyze by comparing config.
      final String unknownHost = tbl.getMessage();

      // An UnknownHostException carries the host name as its message. It is matched first against
      // the server URL host, then against the proxy host.
      if( StringUtils.equals( unknownHost, options.getUrl().getHost() )) {

        // server host name is host given in url
        return new CollabClientServerUrlConnectionException(
          CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
          unknownHost, Product.current.getProductName() + "URL is unknown host", tbl );

      }
      else if( StringUtils.equals( unknownHost, options.getServerProxyHost() )) {

        // proxy host name is unknown
        return new CollabClientServerUrlConnectionException(
          CollabClientServerConnectivityException.ConnectionErrorType.PROXY_SERVER_HOST_NOT_FOUND,
          unknownHost, "Proxy server host is unknown", tbl );

      }
      else {
        // probably the URL the user gave, but punt anyway.
        return new CollabClientServerConnectivityException(
          CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND,
          "Unknown host: " + unknownHost, tbl );
      }
    }
    // Handle case were XML-RPC server is up, application server running, but not authenticated.
    else if( tbl instanceof XmlRpcNotAuthorizedException ) {
    	
		DatabaseCondition databaseCondition = null;
		try {
			// The next bit figures out what is going on with the database.  When the database
			// is no longer ready (ie connection does not exist, or it needs to be reinitted, or upgraded),
			// we want to tell that to the user instead of the standard "bad login" message.
	
			HttpClientConfig config = new HttpClientConfig( options );
			HttpClient httpClient = HttpClientFactory.getHttpClient( config );
			GetMethod method = new GetMethod( options.getUrl().toExternalForm() );
			try {
				httpClient.executeMethod( method );
				// The condition comes from a response header named after the DatabaseCondition class.
				// A missing header or an unknown value throws here and is only logged.
				databaseCondition = DatabaseCondition.valueOf( method.getResponseHeader( DatabaseCondition.class.getName() ).getValue() );
			}
			finally {
				method.releaseConnection();
			}
		}
		catch( Throwable t ) {
			LOG.debug( "Error reading database condition", t );
		}
    	
		// If the condition could not be read for any reason, the failure is reported as bad
		// credentials.
		databaseCondition = ObjectUtils.defaultIfNull( databaseCondition, DatabaseCondition.READY );
		return databaseCondition.accept( new DatabaseCondition.IDatabaseConditionVisitor<CollabClientServerConnectivityException>() {

			@Override
			public CollabClientServerConnectivityException visitNotAvailable() {
		          return new CollabClientServerConnectivityException(
		            CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NOT_AVAILABLE,
		            "Server database not available.  Possible causes include: Database not running, network connection severed, database access misconfiguration.",
		            tbl );
			}

			@Override
			public CollabClientServerConnectivityException visitNotInitialized() {
		          return new CollabClientServerConnectivityException(
		            CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NOT_INITIALIZED,
		            "Server database not initialized.",
		            tbl );
			}

			@Override
			public CollabClientServerConnectivityException visitNeedsUpgrade() {
		          return new CollabClientServerConnectivityException(
		            CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NEEDS_UPGRADE,
		            "Server database needs to be upgraded.",
		            tbl );
			}

			@Override
			public CollabClientServerConnectivityException visitNeedsUpgradeButNotLicensed() {
		          return new CollabClientServerConnectivityException(
		            CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NEEDS_UPGRADE_BUT_NOT_LICENSED,
		            "Server database needs to be upgraded, but not licensed.",
		            tbl );
			}

			@Override
			public CollabClientServerConnectivityException visitReady(){
				return new CollabClientLoginCredentialsInvalidException( options.getUser() );
			}

			@Override
			public CollabClientServerConnectivityException visitNotApplicable() {
				// Not applicable is treated the same as ready, so it means the login was rejected.
				return visitReady();
			}
		});
    }
    else if( tbl instanceof IllegalStateException
      && StringUtils.defaultString( tbl.getMessage() ).startsWith( "unsupported protocol:" )) {
      return new CollabClientServerConnectivityException(
        CollabClientServerConnectivityException.ConnectionErrorType.UNSUPPORTED_PROTOCOL, tbl.getMessage() );
    }
    // can happen when trying to connect to a non-ccollab server
    else if( tbl instanceof XmlRpcException
      && StringUtils.defaultString( tbl.getMessage() ).startsWith( "No such handler:" )) {

      String nonce = null;
      try {
        Properties checkProps = new Properties();
        // check.properties is read relative to the server URL. If it cannot be fetched or parsed,
        // nonce stays null and the URL is reported as not a server of this product.
        InputStream checkStream = URIUtils.appendUrl( options.getUrl(), "check.properties" )
          .openStream();
        try {
          checkProps.load( checkStream );
        }
        finally {
          checkStream.close();
        }
        nonce = checkProps.getProperty( "nonce" );
      }
      catch( Throwable e ) {
        // assume nonce is null if not readable
      }

      // A matching nonce marks a server of this product that lacks the called handler. That case
      // is reported as OLD_SERVER, not NOT_COLLAB_SERVER.
      if( "e28062d01e4c2707f6433397985b19bf".equals( nonce )) {

        // it's a ccollab server, but it is too old
        return new CollabClientIncompatibleVersionException(
          CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, Product.current.getProductName() + " Server is incompatible with this client (probably too old)",
          tbl );
      }

      return new CollabClientServerConnectivityException(
        CollabClientServerConnectivityException.ConnectionErrorType.NOT_COLLAB_SERVER,
        "URL does not appear to be a " + Product.current.getProductName() + " server: " + tbl.getMessage(), tbl );
    }
    else if( tbl instanceof XmlRpcHttpTransportException ) {

      final XmlRpcHttpTransportException httpException =
        (XmlRpcHttpTransportException) tbl;
      // The HTTP status code and message are included so the user sees what the server answered.
      return new CollabClientServerConnectivityException(
        CollabClientServerConnectivityException.ConnectionErrorType.HTTP_ERROR_STATUS,
        "The server returned an error code (HTTP " + httpException.getStatusCode() + "): "
          + httpException.getStatusMessage(), tbl );
    }
    // else - fall through and return null;
    return null;
  }
}
