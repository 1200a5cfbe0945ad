package com.welvitro.ccollab.client;

import com.google.common.base.Function;
import com.welvitro.CollabClientException;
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
import com.welvitro.jsonrpc.session.LoginTicketRequest;
import com.welvitro.jsonrpc.session.LoginTicketResponse;
import com.welvitro.jsonrpc.session.Metadata;
import com.welvitro.jsonrpc.user.UserFindByLoginRequest;
import com.welvitro.jsonrpc.user.UserInfo;
import com.welvitro.scm.IScmSystem;
import com.welvitro.scm.ScmUtils;
import com.welvitro.util.URIUtils;
import com.welvitro.util.commons.ObjectUtils;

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

/**
 * Methods for logging into a Collaborator server.
 */
public final class LoginUtils
{
    private static final Log LOG = LogFactory.getLog(LoginUtils.class);

    /**
     * Built once when the class loads, from the product name at that moment.
     */
    private static final String MESSAGE_PROMPT_COLLAB_URL =
            "Please enter the URL to the " + Product.current.getProductName() + " Server";

    /**
     * The number of password prompts allowed after a credentials failure, used by both the XML-RPC
     * proxy and the JSON login loop.
     */
    private static final int MAX_LOGIN_RETRIES = 3;

    private static final int BUILD_NUMBER_ADDED_GET_LICENSED_FEATURES = 822;

    private LoginUtils() {
        // this class should not be instantiated
    }


    /**
     * Prompts the user to enter a Collaborator server URL.
     *
     * @param clientInterface   the interface used to prompt the user.
     * @param defaultUrl         the default URL, or null for none.
     * @return the input Collaborator server URL, never null.
     * @throws CollabClientAskIOException          if an exception occurs while requesting.
     * @throws CollabClientServerConnectivityException  if no URL is specified.
     * @throws CollabClientInvalidInputException        if an invalid URL is input.
     * @throws OperationCanceledException                       if the user abandons the request.
     */
    public static URL askForUrl(ICollabClientInterface clientInterface, URL defaultUrl)
            throws CollabClientAskIOException, CollabClientServerConnectivityException, CollabClientInvalidInputException, OperationCanceledException {
        String userInputUrlString = clientInterface.askUser(MESSAGE_PROMPT_COLLAB_URL, ObjectUtils.toString(defaultUrl));
        // A blank answer, including whitespace only, is reported as NO_URL rather than as invalid
        // input.
        if (StringUtils.isBlank(userInputUrlString)) {
            // Abandon the connection attempt if there user entered a blank URL
            throw new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "No " + Product.current.getProductName() + " Server URL specified");
        }
        URL userInputUrl;

        // validateUrl is inside the try, so a MalformedURLException it throws is also reported as
        // invalid input.
        try {
            userInputUrl = new URL(userInputUrlString);
            URIUtils.validateUrl(userInputUrl);
        }
        catch (MalformedURLException e) {
            throw new CollabClientInvalidInputException("Invalid URL '" + userInputUrlString + "': " + e.getMessage(), e);
        }

        LOG.debug("user input url '" + userInputUrl.toExternalForm() + "'");

        return userInputUrl;
    }


    /**
     * Validates the url, username, and password settings.
     *
     * @param config the transport.
     * @throws CollabClientServerUrlConnectionException if there is a problem with the connection settings.
     */
    private static void checkConnectionSettings(XmlRpcClientConfig config) throws CollabClientServerUrlConnectionException {
        // Only the URL is required here; username and password may be empty.
        if (config.getUrl() == null) {
            throw new CollabClientServerUrlConnectionException(
                    CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "No url specified.",
                    "You must configure a url for " + Product.current.getProductName());
        }
        LOG.debug("connecting to server with " +
                "url='" + config.getUrl() + "' " +
                "user='" + config.getUsername() + "' " +
                "password='" + (StringUtils.isBlank(config.getPassword()) ? "(blank)" : "(non-blank password)") + "'");
    }


    /**
     * Checks that the minimum Java client build required by the Collaborator server is less than
     * or equal to the current Java client build.
     *
     * @param minClientJavaBuild       the minimum client build required by the Collaborator server.
     * @param serverBuild the build of the Collaborator server.
     * @throws CollabClientIncompatibleVersionException if the minimum Java client required by the server is greater than this client,
     * or if the server is a newer build than the client
     */
    private static void checkClientCompatibility(int minClientJavaBuild, int serverBuild) throws CollabClientIncompatibleVersionException {
        LOG.debug("Current client version: " + Product.current.getProductBuild());
        // Both limits are applied together: the client must meet the server's minimum client
        // build, and it must not be newer than the server build.
        if (!DataModelUtils.isClientCompatibleWithServer(minClientJavaBuild, serverBuild)) {
            String product = Product.current.getProductName();
            String message = "This "
                    + product
                    + " client is not compatible with the server.  This server requires a minimum "
                    + product
                    + " Client build of " + minClientJavaBuild
                    + " and the Client build should not be greater than the current Server build of " + serverBuild
                    + ". This client build is " + Product.current.getProductBuild() + ".";
            throw new CollabClientIncompatibleVersionException(CollabClientServerConnectivityException.ConnectionErrorType.INCOMPATIBLE_CLIENT, message);
        }
    }


    /**
     * Checks server build against what the client requires.
     *
     * @param serverBuild The build of the Collaborator server.
     * @throws CollabClientIncompatibleVersionException if required server build higher than the specified server build.
     */
    private static void checkServerBuildHighEnough(int serverBuild) throws CollabClientIncompatibleVersionException {
        LOG.debug("Current server version: " + serverBuild);
        if (!DataModelUtils.isServerBuildHighEnough(serverBuild)) {
            String message = "This "
                    + Product.current.getProductName()
                    + " Server build is too old.  This client requires minimum "
                    + Product.current.getProductName()
                    + " Server build of " + Product.current.getMinimumJavaServerBuild();
            throw new CollabClientIncompatibleVersionException(CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, message);
        }
    }

    /**
     * Returns an engine connected based on the specified transport.
     *
     * @param config          the transport for configuration settings.
     * @throws CollabClientServerUrlConnectionException if there is an exception doing the connection, eg
     *           the server url is not valid.
     * @throws CollabClientServerConnectivityException  if some other problem happened during connecting to the server.
     * @throws CollabClientIncompatibleVersionException
     *                                                  if the client/server versions aren't compatible.
     */
    private static Engine establishEngineConnection(XmlRpcClientConfig config)
            throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException {
        try {
            checkConnectionSettings(config);

            XmlRpcClientEngineImplementation xmlRpcClient = new XmlRpcClientEngineImplementation("ccollab4", config);
            Engine engine = new Engine.Builder(xmlRpcClient, xmlRpcClient.getLargeContentStore()).getEngine();

            int serverBuild;
            try {
                serverBuild = engine.getServerBuild();
                checkServerBuildHighEnough(serverBuild);
                checkClientCompatibility(engine.getMinimumJavaClientBuild(), serverBuild);
            }
            catch (CollabClientIncompatibleVersionException e) {
                engine.close(false);
                throw e;
            }

            // Features are set before setSupportedScms, because it reads Product.getFeatures.
            Product.setFeatures(xmlRpcClient.getLicensedFeatures());
            Product.current.setCachedServerVersion(xmlRpcClient.getServerBuild());

            setSupportedScms();

            // The license values are fetched from the server only when debug logging is on, to
            // avoid the extra requests otherwise.
            if (LOG.isDebugEnabled()) {
                LOG.debug("client version: " + Product.current.getProductName() +
                        " version " + Product.current.getProductVersionNumber() + "." +  Product.current.getProductInternalBuildLabel());
                LOG.debug("Connected to server build " + engine.getServerBuild());
                SystemGlobals globals = engine.getSystemGlobals();
                LOG.debug("Server license company key: " + globals.getLicenseCompanyKey());
                LOG.debug("Server license node ID: " + globals.getServerLicenseNodeIDString());
                LOG.debug("Server license fixed seats:" + globals.getLicenseFixedUsers());
                LOG.debug("Server license floating seats: " + globals.getLicenseFloatingUsers());
                LOG.debug("Server license upgrades until: " + globals.getLicenseExpirationDate());
            }

            return engine;
        }
        catch (CollabClientIncompatibleVersionException e) {  // throw this one unchanged
            throw e;
        }
        catch (Throwable t) {
            // see if the dataModel module can turn a nasty generic exception into a more
            // helpful exception. This method may rethrow. If it does not rethrow, then
            // instead this problem is considered a generic problem with the server (eg couldn't get
            // through to the server, although we might not know why!)
            ClientExceptionExpert.analyze(config, t);
            throw new CollabClientServerConnectivityException(null, "Unexpected Error: " + t.getMessage(), t);
        }
    }

    public static Engine establishJsonConnection(ICollabClientInterface clientInterface, IGlobalOptions options)
        throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException {
        try {
            // The cast requires options to be settable; retryLogin changes the password and the
            // user-provided-auth flag on this same object. A failed cast or a login failure
            // becomes a connectivity exception in the catch below.
            retryLogin((ISettableGlobalOptions) options, clientInterface);

            // Both calls are queued on the batch, and their responses are read only after
            // batch.send.
            BatchRequest batch = new BatchRequest(options.getUrl().toExternalForm());
            ServerInfoService serverInfoSvc = JsonRpcUtils.create(ServerInfoService.class, batch);

            ServerInfoService.MinimumJavaClientBuildResponse minimumJavaClientBuildResponse = serverInfoSvc.getMinimumJavaClientBuild();
            ServerInfoService.ServerBuildResponse serverBuildrepsonse = serverInfoSvc.getServerBuild();

            try {
                batch.send(options.isDebug());
            } catch (JsonRequestException e) {
                throw new CollabClientInvalidInputException(e.getMessage());
            } catch (IOException e) {
                throw new CollabClientException(e);
            } catch (HTTPException httpe) {
                // An HTTP-level failure from send is taken to mean the server has no JSON API.
                throw new CollabClientException("You are running a Collaborator server version prior to 9.0, which does not support the JSON API.  " +
                        "We recommend that you downgrade your client to match the Collaborator server's version.");
            }

            int minimumJavaClientBuild = minimumJavaClientBuildResponse.getMinimumJavaClientBuild();
            int serverBuild = serverBuildrepsonse.getServerBuild();
            // The server build is checked first. A server that is too old is reported as
            // OLD_SERVER before client compatibility is checked.
            checkServerBuildHighEnough(serverBuild);
            checkClientCompatibility(minimumJavaClientBuild, serverBuild);

            // Features must be set before setSupportedScms, because that method reads them.
            Product.setFeatures(getLicensedFeatures(serverBuild));
            Product.current.setCachedServerVersion(serverBuild);

            Product.current.setCachedServerVersion(serverBuild);

            setSupportedScms();

            if (LOG.isDebugEnabled()) {
                LOG.debug("client version: " + Product.current.getProductName() +
                        " version " + Product.current.getProductVersionNumber() + "." +  Product.current.getProductInternalBuildLabel());
                LOG.debug("Connected to server build " + serverBuild);

                // These license values are requested in a second batch, only when debug logging is
                // on. The batch is sent with debug output forced on.
                BatchRequest batch2 = new BatchRequest(options.getUrl().toExternalForm());
                ServerInfoService serverInfoSvc2 = JsonRpcUtils.create(ServerInfoService.class, batch2);
                ServerInfoService.SystemGlobalValuesRequest request = JsonRpcUtils.create(ServerInfoService.SystemGlobalValuesRequest.class);
                List<String> globals = new ArrayList<String>(5);
                globals.add("license-company-key");
                globals.add("license-node-id");
                globals.add("license-fixed-seats");
                globals.add("license-floating-seats");
                globals.add("license-expiration-date");
                request.setSystemGlobalValuesNames(globals);
                ServerInfoService.SystemGlobalValuesResponse response = serverInfoSvc2.getSystemGlobalValues(request);

                try {
                    batch2.send(true);
                } catch (JsonRequestException e) {
                    throw new CollabClientInvalidInputException(e.getMessage());
                } catch (IOException e) {
                    throw new CollabClientException(e);
                }

                Map<String,String> systemGlobalValues = response.getSystemGlobalValues();

                LOG.debug("Server license company key: " + systemGlobalValues.get("license-company-key"));
                LOG.debug("Server license node ID: " + systemGlobalValues.get("license-node-id"));
                LOG.debug("Server license fixed seats:" + systemGlobalValues.get("license-fixed-seats"));
                LOG.debug("Server license floating seats: " + systemGlobalValues.get("license-floating-seats"));                
                // The server sends the expiry in seconds, and Date expects milliseconds. For
                // example, 1000 becomes 1,000,000 ms. A missing or non-numeric value makes
                // parseLong throw, and the outer catch turns that into a connectivity exception.
                String expiryDateStr = JsonRpcUtils.DATE_FORMAT.format(new Date(Long.parseLong(systemGlobalValues.get("license-expiration-date")) * 1000));
                LOG.debug("Server license upgrades until: " + expiryDateStr);
            }

            return null;
        } catch (CollabClientIncompatibleVersionException e) {  // throw this one unchanged
            throw e;
        } catch (Throwable t) {
            throw new CollabClientServerConnectivityException(null, "Unexpected Error: " + t.getMessage(), t);
        }

    }

    /**
     * Returns a connected Engine. Uses the supplied client interface to display UI stuff.
     *
     * @param options         specifies how to connect and authenticate with the Collaborator
     *                        server.
     * @param clientInterface supports interactions with the client (eg UI).
     * @throws CollabClientServerUrlConnectionException if there is an exception doing the connection, eg
     *           the server url is not valid.
     * @throws CollabClientServerConnectivityException  if some other problem happened during connecting to the server.
     * @throws CollabClientIncompatibleVersionException if the client/server versions are incompatible.
     * @throws CollabClientLoginCredentialsInvalidException if the user credentials are invalid.
     */
    public static Engine establishEngineConnection(IGlobalOptions options, ICollabClientInterface clientInterface)
            throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException {

        XmlRpcClientConfig config = new XmlRpcClientConfig(options).setClientInterface(clientInterface);

        // If we have a saved login ticket, use it.
        String loginTicketId = ConfigUtils.getLoginTicketId();
        // A saved ticket goes into the request headers. Without it, the server expects the
        // configured password.
        if (StringUtils.isNotBlank(loginTicketId)) {
            config.addHeader("WWW-authenticate-CodeCollabTicket", loginTicketId);
        }

        if (options.isUseJsonApi()) {
            return establishJsonConnection(clientInterface, options);
        } else {
            return establishEngineConnection(config);
        }
    }

    public static Engine establishEngineConnectionTicketless(IGlobalOptions options, ICollabClientInterface userConfirmation)
            throws CollabClientServerConnectivityException, CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientLoginCredentialsInvalidException {

        // Unlike establishEngineConnection, no saved ticket header is added here, so only the
        // configured credentials are sent.
        XmlRpcClientConfig config = new XmlRpcClientConfig(options).setClientInterface(userConfirmation);
        if (options.isUseJsonApi()) {
            return establishJsonConnection(userConfirmation, options);
        }
        else {
            return establishEngineConnection(config);
        }
    }

    private static void setSupportedScms() {
        IFeatures features = Product.getFeatures();
        // The systems to disable are collected first, and disabling happens after the scan of
        // ScmUtils.SCMS has finished.
        List<IScmSystem> toDisable = new ArrayList<IScmSystem>();
        for (IScmSystem scmSystem : ScmUtils.SCMS) {
            // Every SCM whose token is not in the supported tokens is disabled. This method never
            // re-enables one.
            if (!features.getSupportedScmTokens().contains(scmSystem.getToken())) {
                toDisable.add(scmSystem);
            }
        }
        for (IScmSystem scmSystem : toDisable) {
            ScmUtils.disableScmSystem(scmSystem);
        }
    }

    /**
     * Logs into the server with the specified options. Uses the supplied client interface to display UI stuff.
     *
     * @param options         the options to use to log in with.
     * @param client supports interactions with the client (eg UI).
     * @return the current user
     * @throws CollabClientServerUrlConnectionException     if there is an exception doing the connection, eg
     *               the server url is not valid.
     * @throws CollabClientServerConnectivityException      if some other problem happened during connecting to the server.
     * @throws CollabClientIncompatibleVersionException     if the client iand server versions aren't compatible.
     * @throws CollabClientUserDoesNotExistException        if the user does not exist on the server.
     * @throws CollabClientLoginCredentialsInvalidException if the user credentials are invalid, eg, incorrect password.
     */
    public static User login(IGlobalOptions options, ICollabClientInterface client)
            throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientServerConnectivityException, CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException, CollabClientException {
        Engine engine = establishEngineConnection(options, client);
        User user = null;
        try {
            user = authenticateUser(engine, options.getUrl(), options.getUser(), options.isDebug());
            return user;
        }
        finally {
            // The engine is closed only when authentication threw or returned no user. On success,
            // the caller owns the open engine.
            if (user == null && engine != null) {
                engine.close(false);
            }
        }
    }

    public static UserInfo jsonLogin(IGlobalOptions options, ICollabClientInterface client)
            throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientServerConnectivityException, CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException, CollabClientException {
        establishJsonConnection(client, options);
        UserInfo userInfo = authenticateUserJson(options.getUrl(), options.getUser(), options.isDebug());
        return userInfo;
    }


    /**
     * Logs out from the server by invalidating the saved login ticket, if there is one.
     *
     * @param options         the options that contain the ticket info.
     * @throws CollabClientServerUrlConnectionException     if there is an exception doing the connection, eg
     *               the server url is not valid.
     * @throws CollabClientServerConnectivityException      if some other problem happened during connecting to the server.
     * @throws CollabClientIncompatibleVersionException     if the client and server versions aren't compatible.
     * @throws CollabClientUserDoesNotExistException        if the user does not exist on the server.
     */
    public static void logout(IGlobalOptions options)
            throws CollabClientServerUrlConnectionException, CollabClientIncompatibleVersionException, CollabClientServerConnectivityException, CollabClientUserDoesNotExistException, CollabClientException {

        // A null ticket becomes "", so with no saved ticket, logout does nothing and contacts no
        // server.
        String loginTicketId = StringUtils.defaultString(ConfigUtils.getLoginTicketId());
        if (StringUtils.isNotBlank(loginTicketId)) {
            XmlRpcClientConfig config = new XmlRpcClientConfig(options).setClientInterface(new NullClient());

            try {
                int serverBuild;
                if (options.isUseJsonApi()) {
                    serverBuild = jsonLogout(options, loginTicketId);
                } else {
                    // The same ticket is sent both to authenticate this request and to be
                    // invalidated by it.
                    config.addHeader("WWW-authenticate-CodeCollabTicket", loginTicketId);
                    config.addHeader("WWW-invalidate-CodeCollabTicket", loginTicketId);

                    checkConnectionSettings(config);
                    XmlRpcClientEngineImplementation xmlRpcClient = new XmlRpcClientEngineImplementation("ccollab4",
                                                                                                         config);
                    // Building the engine and reading the server build produce the requests that
                    // carry these headers.
                    Engine engine = new Engine.Builder(xmlRpcClient, xmlRpcClient.getLargeContentStore()).getEngine();
                    try {
                        serverBuild = engine.getServerBuild();
                    }
                    finally {
                        engine.close(false);
                    }
                }
                checkServerBuildHighEnough(serverBuild);
            }
            catch (DataModelException e) {
                // Only DataModelException is analyzed. A credentials error is ignored because the
                // session is being ended, and any other exception from analyze still propagates.
                try {
                    ClientExceptionExpert.analyze(config, e);
                }
                catch (CollabClientLoginCredentialsInvalidException e1) {
                    // ignore, invalid credentials don't really matter here, since logging out.
                }
            }
        }
    }

    private static int jsonLogout(IGlobalOptions options, String loginTicketId)
        throws CollabClientException {

        // The server build request and the logout are sent together in one batch.
        BatchRequest batch = new BatchRequest(options.getUrl().toExternalForm());
        ServerInfoService serverInfoSvc = JsonRpcUtils.create(ServerInfoService.class, batch);
        SessionService sessionSvc = JsonRpcUtils.create(SessionService.class, batch);

        ServerInfoService.ServerBuildResponse serverBuildrepsonse = serverInfoSvc.getServerBuild();

        AuthenticationRequest request = JsonRpcUtils.create(AuthenticationRequest.class);
        request.setTicket(loginTicketId);
        sessionSvc.logout(request);

        try {
            batch.send(options.isDebug());
        } catch (JsonRequestException e) {
            throw new CollabClientInvalidInputException(e.getMessage());
        } catch (IOException e) {
            throw new CollabClientException(e);
        }

        int serverBuild = serverBuildrepsonse.getServerBuild();
        return serverBuild;
    }

    /**
     * Defines the behavior of client-invoked xml rpc requests and responses.
     *
     * @return the interface for implementing callback behavior.
     */
    private static Function<Pair<IGlobalOptions, ICollabClientInterface>, IXmlRpcCollabII> funcCreateXmlRpcInterface() {
        return new Function<Pair<IGlobalOptions, ICollabClientInterface>, IXmlRpcCollabII>() {
            public IXmlRpcCollabII apply(Pair<IGlobalOptions, ICollabClientInterface> input) {
                IGlobalOptions options = input.getA();
                ICollabClientInterface clientInterface = input.getB();

                XmlRpcClientConfig config = new XmlRpcClientConfig(options).setClientInterface(clientInterface);
                String loginTicketId = ConfigUtils.getLoginTicketId();
                if (StringUtils.isNotBlank(loginTicketId)) {
                    config.addHeader("WWW-authenticate-CodeCollabTicket", loginTicketId);
                }
                // save the login ticket, if there is one
                config.setProcessHttpResponse(new Function<HttpMethodBase, Object>() {
                    public Void apply(HttpMethodBase method) {
                        Header loginTicketHeader = method.getResponseHeader("WWW-authenticate-CodeCollabTicket");
                        // Responses without the header, or with a blank value, leave the cached
                        // ticket unchanged.
                        if (null != loginTicketHeader && null != loginTicketHeader.getValue()) {
                            String loginTicketId = loginTicketHeader.getValue();
                            if (StringUtils.isNotBlank(loginTicketId)) {
                                LOG.debug("Login ticket received from server.");
                                Product.current.setCachedLoginTicketId(loginTicketId);
                            }
                            return null;
                        }
                        return null;
                    }
                });
                IXmlRpcCollabII rawClient = XmlRpcClientFactory.getInstance(IXmlRpcCollabII.class, XmlRpcClientFactory.getXmlRpcClient(config), "ccollab-ii");
                return rawClient;
            }
        };
    }

    /**
     * Gets the current Collaborator data model API client.
     *
     * @param options         the options to configure the client instance.
     * @param clientInterface callback client for handling server events.
     * @return the current Collaborator data model client, never null.
     * @throws CollabClientServerConnectivityException  if an exception occurs while contacting the Collaborator server.
     * @throws CollabClientIncompatibleVersionException if the Collaborator client and server cannot interoperate.
     */
    public static Pair<IXmlRpcCollabII, Integer> getXmlClient(IGlobalOptions options, ICollabClientInterface clientInterface)
            throws CollabClientServerConnectivityException, CollabClientIncompatibleVersionException {
        // The URL is checked before any proxy or network client is created.
        if (options.getUrl() == null) {
            throw new CollabClientServerUrlConnectionException( CollabClientServerConnectivityException.ConnectionErrorType.NO_URL, "No URL specified.", "You must configure a URL for " + Product.current.getProductName());
        }

        // Get the raw Collab XML-RPC client and determine with the compatibility of the client and server.
        IXmlRpcCollabII client = wrapRawXmlRpc(funcCreateXmlRpcInterface(), IXmlRpcCollabII.class, options, clientInterface);
        // This is the first call through the proxy, so a password prompt on bad credentials can
        // happen here.
        int serverBuild = client.getServerBuild();
        int minClientBuild = client.getMinimumClientBuild();
        checkServerBuildHighEnough(serverBuild);
        checkClientCompatibility(minClientBuild, serverBuild);

        // Licensed features from the server are layered over the current features before
        // unsupported SCMs are disabled.
        Product.setFeatures(DataModelUtils.getDictionaryBackedFeatures(client.getLicensedFeatures(), Product.getFeatures()));
        setSupportedScms();

        return Pair.of(client, serverBuild);
    }

    /**
     * Wraps the raw IXmlRpcCollabII so that authorization failures can prompt the user for
     * password retries and handling server error messages.
     *
     * @param options         the options to configure the client instance.
     * @param clientInterface callback client for handling server events.
     * @return the wrapped client, never null.
     */
    private static <I> I wrapRawXmlRpc(final Function<Pair<IGlobalOptions, ICollabClientInterface>, I> function,
                                      final Class<I> clazz,
                                      final IGlobalOptions options,
                                      final ICollabClientInterface clientInterface) {

        // The password is held outside the handler, so a password accepted after a retry is reused
        // by every later call on the same proxy.
        final ClosureReturn<String> password = ClosureReturn.create();
        password.set(options.getPassword());

        return (I) Proxy.newProxyInstance(LoginUtils.class.getClassLoader(),
                new Class[]{clazz},
                new InvocationHandler() {
            public Object invoke(Object proxy, Method method, Object[] args) throws Throwable {
                boolean retry = true;
                int authRetryAttemptNum = 0;
                while (retry) {
                    try {
                        // Prepare the request infra-structure using the password or password retry input.
                        ISettableGlobalOptions options2 = GlobalOptions.copy(options);
                        options2.setPassword(password.get());
                        // A new raw client is built for every call and every retry. Each one picks
                        // up the current password and the ticket saved at that moment.
                        I raw = function.apply(Pair.of(options2, clientInterface));
                        Object result = method.invoke(raw, args);
                        // A success is reported to the client only if a password retry happened,
                        // or if the ticket cached from the response headers differs from the saved
                        // ticket. The response handler in funcCreateXmlRpcInterface fills that
                        // cache, so a newly issued ticket is always reported.
                        if (0 != authRetryAttemptNum || !StringUtils.equals(Product.current.getCachedLoginTicketId(), ConfigUtils.getLoginTicketId())) {
                            clientInterface.handleAuthorizationResponse(new AuthorizationResponseInfo()
                                    .setIsSuccess(true)
                                    .setPassword(password.get()));
                        }
                        return result;
                    }
                    catch (InvocationTargetException tbl) {
                        // Error from the request layer is translated or wrapped as an InvocationTargetException.
                        CollabClientServerConnectivityException connectionException = getConnectionExceptionIfRecognized(tbl.getTargetException(), options);
                        if (connectionException instanceof CollabClientLoginCredentialsInvalidException) {
                            // The comparison uses the count before the increment, so with
                            // MAX_LOGIN_RETRIES at 3, failures 0, 1 and 2 each prompt for a
                            // password and the fourth failure is thrown. A null answer from the
                            // prompt also ends the retries and throws the credentials exception.
                            retry = MAX_LOGIN_RETRIES > authRetryAttemptNum++;
                            if (retry) {
                                String retryWithPassword = clientInterface.askUserPassword(Product.current.getProductName() + " client credentials invalid.  Please supply a valid password.");
                                if (null != retryWithPassword) {
                                    password.set(retryWithPassword);
                                    continue;
                                }
                            }
                        }
                        if (connectionException != null) {
                            throw (connectionException);
                        }
                        else {
                            // getCause of an InvocationTargetException is the exception thrown by
                            // the invoked method, so unrecognized errors reach the caller
                            // unwrapped.
                            throw (tbl.getCause());
                        }
                    }
                }
                // The loop always returns or throws. This line exists because the compiler cannot
                // prove that the loop ends.
                throw new RuntimeException("XmlRpc request returned unsuccesfully but no exception was thrown.");
            }
        });
    }

    /**
     * Returns a URL for xmlrpc for the specified url.
     *
     * @param url the base URL of the server, as configured by the user.
     * @return the computed URL.
     */
    static URL getXmlRpcUrl(URL url) {
        try {
            // The path is appended to the configured server URL. A MalformedURLException becomes
            // unchecked because it is treated as an internal error, not user input.
            return URIUtils.appendUrl(url, "/xmlrpc/secure");
        }
        catch (MalformedURLException mue) {
            throw new RuntimeException("Internal error - could not build URL", mue);
        }
    }


    /**
     * Obtains the user from the server with the given login.
     *
     * @param login      the login ID of the user to get.
     * @return the user.
     * @throws CollabClientInvalidInputException if the user login is not valid.
     * @throws CollabClientException if the request could not be sent.
     */
    public static UserInfo authenticateUserJson(URL url, final String login, boolean isDebug)
            throws CollabClientException {
        BatchRequest batch = new BatchRequest(url.toExternalForm());
        UserService userSvc = JsonRpcUtils.create(UserService.class, batch);
        UserFindByLoginRequest userFindByLoginRequest = JsonRpcUtils.create(UserFindByLoginRequest.class);
        userFindByLoginRequest.setLogin(login);
        UserInfo userInfo = userSvc.findUserByLogin(userFindByLoginRequest);
        try {
            batch.send(isDebug);
            return userInfo;
        } catch (JsonRequestException e) {
            LOG.debug("JsonRequestException, cause: " + e.getMessage());
            // Every JSON error from this lookup is reported as an invalid login. The server's own
            // message appears only in the debug log.
            throw new CollabClientInvalidInputException("The user login given is not valid, please check your credentials and try again.");
        } catch (IOException e) {
            throw new CollabClientException(e);
        }
    }

    /**
     * Authenticates the user by trying to load the current user.
     *
     * @param engine     the engine to use to load the user
     * @param login      the login ID of the user to get.
     * @return the user.
     * @throws CollabClientUserDoesNotExistException        if the user does not exist.
     * @throws CollabClientLoginCredentialsInvalidException if the credentials to get the user weren't valid.
     */
    public static User authenticateUser(Engine engine, URL url, final String login, boolean isDebug)
        throws CollabClientUserDoesNotExistException, CollabClientLoginCredentialsInvalidException, CollabClientException {
        LOG.debug("Loading user: " + login);
        try {
            User user = engine.userByLogin(login);
            // A null user means the login is unknown, which is a different error from bad
            // credentials.
            if (user == null) {
                throw new CollabClientUserDoesNotExistException(login);
            }
            return user;
        }
        catch (DataModelException dme) {
            Throwable cause = dme.getCause();
            if (cause instanceof XmlRpcException) {
                XmlRpcException xre = (XmlRpcException) cause;
                // Only an XML-RPC cause whose message is exactly "Not authorized" is turned into a
                // credentials error. Everything else is rethrown as it is.
                if ("Not authorized".equals(xre.getMessage())) {
                    throw new CollabClientLoginCredentialsInvalidException(login);
                }
            }
            throw dme;
        }
    }


    /**
     * Attempt to see if the exception is a recognizable exception and return a more helpful one if possible.
     *
     * @param wrappedTbl the exception to analyze the cause of.
     * @param options    the options used to generate the exception, giving context to the error.
     * @return a more helpful exception if it can be determined.
     */
    static CollabClientServerConnectivityException getConnectionExceptionIfRecognized(Throwable wrappedTbl, final IGlobalOptions options) {

        // Unwrapping is done at most once per wrapper type, in this order. If there is no cause,
        // the wrapper itself is kept.
        if (wrappedTbl instanceof UndeclaredThrowableException) {
            // dig out the original exception to analyze.
            // throwable proxies (from Proxy) wrap exceptions in an UndeclaredThrowableException instance
            wrappedTbl = (Throwable) ObjectUtils.defaultIfNull(wrappedTbl.getCause(), wrappedTbl);
        }

        if (wrappedTbl instanceof XmlRpcException) {
            wrappedTbl = (Throwable) ObjectUtils.defaultIfNull(wrappedTbl.getCause(), wrappedTbl);
        }

        final Throwable tbl = wrappedTbl;

        if (tbl instanceof ConnectException) {
            return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.ACCESSED_SERVER_MACHINE_BUT_COLLAB_SERVER_NOT_RUNNING, "Could not connect to server: " + tbl.getMessage(), tbl);
        }
        else if (tbl instanceof UnknownHostException) {
            String unknownHost = tbl.getMessage();
            // the unknown host is likely to be the proxy or the collab server
            if (StringUtils.equals(unknownHost, options.getUrl().getHost())) {
                return new CollabClientServerUrlConnectionException(CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND, unknownHost, Product.current.getProductName() + "URL is unknown host", tbl);
            }
            else if (StringUtils.equals(unknownHost, options.getServerProxyHost())) {
                return new CollabClientServerUrlConnectionException(CollabClientServerConnectivityException.ConnectionErrorType.PROXY_SERVER_HOST_NOT_FOUND, unknownHost, "Proxy server host is unknown", tbl);
            }
            else {
                return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.COLLAB_SERVER_HOST_NOT_FOUND, "Unknown host: " + unknownHost, tbl);
            }
        }
        else if (tbl instanceof XmlRpcNotAuthorizedException) {
            // Get database condition from server, via an HTTP GET request
            DatabaseCondition databaseCondition = null;
            try {
                HttpClientConfig httpConfig = new HttpClientConfig(options);
                HttpClient httpClient = HttpClientFactory.getHttpClient(httpConfig);
                GetMethod method = new GetMethod(options.getUrl().toExternalForm());
                try {
                    httpClient.executeMethod(method);
                    // If the header is absent, getResponseHeader returns null and getValue throws. An
                    // unknown condition name makes valueOf throw. Both are caught below and leave the
                    // condition null.
                    databaseCondition = DatabaseCondition.valueOf(method.getResponseHeader(DatabaseCondition.class.getName()).getValue());
                }
                finally {
                    method.releaseConnection();
                }
            }
            catch (Throwable t) {
                // the database condition doesn't matter too much, the error message is still helpful
                LOG.debug("Error reading database condition", t);
            }
            // When no condition could be read, the server is assumed ready, so the error is
            // reported as bad credentials.
            databaseCondition = (DatabaseCondition) ObjectUtils.defaultIfNull(databaseCondition, DatabaseCondition.READY);

            return databaseCondition.accept(new DatabaseCondition.IDatabaseConditionVisitor<CollabClientServerConnectivityException>() {
                public CollabClientServerConnectivityException visitNotApplicable() {
                    // NotApplicable is handled like Ready, which yields a credentials error.
                    return visitReady();
                }

                public CollabClientServerConnectivityException visitNotAvailable() {
                    return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NOT_AVAILABLE, "Server database not available.  Possible causes include: Database not running, network connection severed, database access misconfiguration.", tbl);
                }

                public CollabClientServerConnectivityException visitNotInitialized() {
                    return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NOT_INITIALIZED, "Server database not initialized.", tbl);
                }

                public CollabClientServerConnectivityException visitNeedsUpgrade() {
                    return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NEEDS_UPGRADE, "Server database needs to be upgraded.", tbl);
                }

                public CollabClientServerConnectivityException visitNeedsUpgradeButNotLicensed() {
                    return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.DATABASE_NEEDS_UPGRADE_BUT_NOT_LICENSED, "Server database needs to be upgraded, but not licensed.", tbl);
                }

                public CollabClientServerConnectivityException visitReady() {
                    // database is ready for connectivity, so this must be a credentials error.
                    return new CollabClientLoginCredentialsInvalidException(options.getUser());
                }
            });
        }
        else if (tbl instanceof IllegalStateException && StringUtils.defaultString(tbl.getMessage()).startsWith("unsupported protocol:")) {
            return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.UNSUPPORTED_PROTOCOL, tbl.getMessage());
        }
        else if (tbl instanceof XmlRpcException && StringUtils.defaultString(tbl.getMessage()).startsWith("No such handler:")) {
            String nonce = null;
            try {
                Properties checkProps = new Properties();
                InputStream checkStream = URIUtils.appendUrl(options.getUrl(), "check.properties").openStream();
                try {
                    checkProps.load(checkStream);
                }
                finally {
                    checkStream.close();
                }
                nonce = checkProps.getProperty("nonce");
            }
            catch (Throwable e) {
                // don't care about any errors here, at this time.
            }
            // Only a check.properties whose nonce equals this fixed value is reported as an old
            // server. A missing file, an unreadable file or a different nonce gives
            // NOT_COLLAB_SERVER instead.
            if ("e28062d01e4c2707f6433397985b19bf".equals(nonce)) {
                return new CollabClientIncompatibleVersionException(CollabClientServerConnectivityException.ConnectionErrorType.OLD_SERVER, Product.current.getProductName() + " Server is incompatible with this client (probably too old)", tbl);
            }

            return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.NOT_COLLAB_SERVER, "URL does not appear to be a " + Product.current.getProductName() + " server: " + tbl.getMessage(), tbl);
        }
        else if (tbl instanceof XmlRpcHttpTransportException) {
            XmlRpcHttpTransportException httpException = (XmlRpcHttpTransportException) tbl;
            return new CollabClientServerConnectivityException(CollabClientServerConnectivityException.ConnectionErrorType.HTTP_ERROR_STATUS, "The server returned an error code (HTTP " + httpException.getStatusCode() + "): " + httpException.getStatusMessage(), tbl);
        }
        else {
            // Null means the exception is not recognized. wrapRawXmlRpc then rethrows the original
            // cause.
            return null;
        }
    }

    private static void retryLogin(final ISettableGlobalOptions options, final ICollabClientInterface clientInterface) throws CollabClientException {
        String retryWithPassword = null;

        boolean retry = true;
        int authRetryAttemptNum = 0;
        while (retry) {
            try {
                // The ticket cached during this run takes precedence over the saved one. The saved
                // ticket is used only when nothing is cached.
                String loginTicketId = StringUtils.defaultString(Product.current.getCachedLoginTicketId(), ConfigUtils.getLoginTicketId());
                // The prompted password is written into the caller's options, so it remains in
                // effect after this method returns. The local copy is cleared so the same value is
                // not applied a second time.
                if(null != retryWithPassword) {
                    options.setPassword(retryWithPassword);
                    retryWithPassword = null;
                }
                BatchRequest batch = new BatchRequest(options.getUrl().toExternalForm());
                SessionService sessionSvc = JsonRpcUtils.create(SessionService.class, batch);
                Metadata metadata = JsonRpcUtils.create(Metadata.class);
                metadata.setClientName(ConfigUtils.getClientGuid());
                metadata.setExpectedServerVersion(Integer.toString(Product.current.getProductBuild()));
                sessionSvc.setMetadata(metadata);
                // Ticket authentication is used only when a ticket exists and the user has not
                // supplied credentials. After a failed attempt, setUserProvidedAuth(true) below
                // forces the password branch. Without it, each retry would send the same rejected
                // ticket again.
                if (!StringUtils.isEmpty(loginTicketId) && !options.isUserProvidedAuth()) {
                    AuthenticationRequest request = JsonRpcUtils.create(AuthenticationRequest.class);
                    request.setLogin(options.getUser());
                    request.setTicket(loginTicketId);
                    sessionSvc.authenticate(request);
                } else {
                    final LoginTicketRequest request = JsonRpcUtils.create(LoginTicketRequest.class);
                    request.setLogin(options.getUser());
                    request.setPassword(options.getPassword());
                    request.setUserProvidedAuth(options.isUserProvidedAuth());
                    final LoginTicketResponse ticket = sessionSvc.getLoginTicket(request);
                    // The ticket is saved by a callback because its value can be read only once
                    // the batch has been sent. It is saved only when this password branch ran.
                    batch.addCallback(new Runnable() {
                        public void run() {
                            ConfigUtils.saveLoginTicketId(ticket.getLoginTicket());
                        }
                    });
                }
                try {
                    batch.send(options.isDebug());
                    return;
                } catch (JsonRequestException e) {
                    // A MissingJSON reply is never retried, because no password can fix an old
                    // server.
                    if (e.getMessage() != null && e.getMessage().contains("MissingJSON")) {
                        throw new CollabClientException(e.getMessage() + " The server might be too old for this client. " +
                                                                "This client must be used with a 9.0 or newer server!");
                    }
                    if (e.getMessage() != null && (e.getMessage().contains("AuthenticationFailed") || e.getMessage().contains("InvalidAuthentication"))) {
                        // Same counting as the proxy retry loop: three password prompts, and the
                        // fourth authentication failure is thrown as a CollabClientException.
                        retry = MAX_LOGIN_RETRIES > authRetryAttemptNum++;
                        if (retry) {
                            try {
                                retryWithPassword = clientInterface.askUserPassword(Product.current.getProductName() + " client credentials invalid.  Please supply a valid password.");
                                options.setUserProvidedAuth(true);
                            } catch (CollabClientAskIOException ee) {
                                LOG.error("Error prompting user for password", ee);
                                retryWithPassword = null;
                            }

                            if (null != retryWithPassword) {
                                continue;
                            }
                        }
                    }
                    throw new CollabClientException(e);
                }
            } catch (IOException e) {
                throw new CollabClientException(e);
            }
        }
    }

    private static IFeatures getLicensedFeatures(int serverbuild) {
        // Server builds at or above 822 get dictionary-backed features. For example, build 821
        // keeps the current features unchanged, and 822 uses the dictionary.
        if (serverbuild >= BUILD_NUMBER_ADDED_GET_LICENSED_FEATURES) {
            return DataModelUtils.getDictionaryBackedFeatures(DataModelUtils.getFeatureDictionary(Product.getFeatures()), Product.getFeatures());
        } else {
            return Product.getFeatures();
        }
    }
}
