/*
 * Builds Apache XML-RPC clients that reach a server URL through a Commons HttpClient transport.
 * For https URLs it first sets a default trust store and registers a process-wide https socket
 * factory. It then builds an HttpClient with HTTP/1.1, preemptive credentials, the product's user
 * agent, an optional timeout and an optional proxy, and plugs it into the XML-RPC client's
 * transport factory and config.
 */
package com.welvitro.ccollab.datamodel.xmlrpc;

import com.welvitro.ccollab.datamodel.Product;
import com.welvitro.ssl.IUserConfirmation;
import com.welvitro.ssl.RejectUserConfirmation;
import com.welvitro.ssl.UserConfirmationSecureProtocolSocketFactory;

import java.io.File;
import java.net.URL;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.HttpVersion;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HttpClientParams;
import org.apache.commons.httpclient.params.HttpMethodParams;
import org.apache.commons.httpclient.protocol.Protocol;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.math.NumberUtils;
import org.apache.xmlrpc.client.XmlRpcClient;
import org.apache.xmlrpc.client.XmlRpcClientConfig;
import org.apache.xmlrpc.client.XmlRpcClientConfigImpl;
import org.apache.xmlrpc.client.XmlRpcCommonsTransportFactory;

public class XmlRpcClientFactory
{
    private static final String CONNECTION_TIMEOUT_PROPERTY = "smartbear.codecollaborator.xmlrpc.connection.timeout";
    private static final String HTTPS_PROTOCOL = "https";
    private static final int DEFAULT_HTTP_PORT = 80;
    private static final int DEFAULT_HTTPS_PORT = 443;

    public static XmlRpcClient getXmlRpcClient( URL url, String userName, String password, String proxyHost, String proxyPort )
    {
        // Passing null makes the https path fall back to RejectUserConfirmation.
        return getXmlRpcClient( url, userName, password, proxyHost, proxyPort, null );
    }

    public static XmlRpcClient getXmlRpcClient( URL url, String userName, String password, String proxyHost, String proxyPort, IUserConfirmation userConfirmation )
    {
        // Protocol.registerProtocol is global, so this https handler is used by every Commons
        // HttpClient in the JVM, not just this one.
        if ( HTTPS_PROTOCOL.equalsIgnoreCase( url.getProtocol() ) )
            configureHttpsProtocolHandler( userConfirmation );

        HttpClient httpClient = createHttpClient( url, userName, password, proxyHost, proxyPort );

        XmlRpcClient xmlRpcClient = new XmlRpcClient();
        // The transport factory keeps the HttpClient given to it, so credentials, proxy and
        // timeout set on that client apply to every XML-RPC call.
        XmlRpcCommonsTransportFactory transportFactory = new XmlRpcCommonsTransportFactory(xmlRpcClient);
        transportFactory.setHttpClient(httpClient);

        XmlRpcClientConfig config = new XmlRpcClientConfigImpl();
        XmlRpcClientConfigImpl configImpl = ( XmlRpcClientConfigImpl )config;

        // Both flags turn on the Apache XML-RPC extensions, such as sending server exceptions back
        // to the client; the server must also allow them.
        configImpl.setEnabledForExtensions( true );
        configImpl.setEnabledForExceptions( true );
        configImpl.setServerURL( url );

        xmlRpcClient.setConfig( config );
        xmlRpcClient.setTransportFactory( transportFactory );

        return xmlRpcClient;
    }    
    
    private static void configureProxy( HttpClient client, URL url, String proxyHost, String proxyPort )
    {
        // An empty or null host leaves the client without a proxy and ignores proxyPort.
        if ( StringUtils.isNotEmpty( proxyHost ) )
        {
            int port;
            if ( HTTPS_PROTOCOL.equalsIgnoreCase( url.getProtocol() ) )
                port = NumberUtils.toInt( proxyPort, DEFAULT_HTTPS_PORT );
            else
                port = NumberUtils.toInt( proxyPort, DEFAULT_HTTP_PORT );

            client.getHostConfiguration().setProxy( proxyHost, port );

            client.getState().setProxyCredentials( new AuthScope( proxyHost, port ), new UsernamePasswordCredentials( "", "" ) );
        }
    }   
    
    private static void configureHttpsProtocolHandler( IUserConfirmation userConfirmation )
    {
        // vm standard trust store and password
        String trustStore = System.getProperty( "java.home" ) + "/lib/security/cacerts".replace( '/', File.separatorChar );
        String trustStorePassword = "changeit";

        // A trust store the caller has already set wins; the JVM's own cacerts is set only when
        // none is configured.
        if ( System.getProperty( "javax.net.ssl.trustStore" ) == null )
        {
            System.setProperty( "javax.net.ssl.trustStore", trustStore );
            System.setProperty( "javax.net.ssl.trustStorePassword", trustStorePassword );
        }

        if ( userConfirmation == null )
            userConfirmation = new RejectUserConfirmation();

        Protocol httpsProtocol = new Protocol( HTTPS_PROTOCOL, new UserConfirmationSecureProtocolSocketFactory( userConfirmation ), 443 );
        Protocol.registerProtocol( HTTPS_PROTOCOL, httpsProtocol );
    }
    
    private static HttpClient createHttpClient( URL url, String userName, String password, String proxyHost, String proxyPort )
    {
        HttpClientParams params = new HttpClientParams();

        params.setVersion( HttpVersion.HTTP_1_1 );
        // Preemptive mode sends the credentials with the first request instead of waiting for a
        // 401 challenge.
        params.setAuthenticationPreemptive( true );
        params.setParameter( HttpMethodParams.USER_AGENT, Product.current.getUserAgent() );

        HttpClient client;

        // The timeout, in milliseconds, is how long to wait for a pooled connection, and it is set
        // only when the system property exists.
        if ( System.getProperties().containsKey( CONNECTION_TIMEOUT_PROPERTY ) )
        {
            params.setConnectionManagerTimeout( Integer.getInteger( CONNECTION_TIMEOUT_PROPERTY ) );
        }

        client = new HttpClient( params );

        // With a null user name no credentials are stored, so requests go out without
        // authentication.
        if ( userName != null )
        {
            UsernamePasswordCredentials credentials = new UsernamePasswordCredentials( userName, password );
            // URL.getPort() is -1 when the URL gives no port, and AuthScope reads -1 as any port,
            // so the credentials match every port on that host.
            client.getState().setCredentials( new AuthScope( url.getHost(), url.getPort(), AuthScope.ANY_REALM ), credentials );
        }

        configureProxy( client, url, proxyHost, proxyPort );

        return client;
    }
}
