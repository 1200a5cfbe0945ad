/*
 * Builds CXF JAX-WS client proxies for the CodeCollaborator SOAP service. A factory takes its
 * server URL and HTTP proxy from global options when it is created, may then receive login
 * credentials through setTicket, and create() assembles a proxy from these fields. create() sets
 * the address and credentials on the proxy factory bean, then configures TLS trust and the proxy
 * on the resulting HTTP conduit. Credentials must be set before create() is called to reach that
 * proxy.
 */
package com.welvitro.ccollab.client;

import com.welvitro.beans.IGlobalOptions;
import com.welvitro.ccollab.service.api.v7001.CodeCollaborator;
import com.welvitro.collaborator.client.ssl.IUserConfirmation;
import com.welvitro.collaborator.client.ssl.UserConfirmationX509TrustManager;

import java.net.URL;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.cxf.common.util.StringUtils;
import org.apache.cxf.configuration.jsse.TLSClientParameters;
import org.apache.cxf.endpoint.Client;
import org.apache.cxf.frontend.ClientProxy;
import org.apache.cxf.jaxws.JaxWsProxyFactoryBean;
import org.apache.cxf.transport.http.HTTPConduit;
import org.apache.cxf.transports.http.configuration.HTTPClientPolicy;

public class SOAPClientFactory
{
    private String serverURL;
    private String userLogin;
    private String ticket;
    private IUserConfirmation confirmation;
    private String proxyHost;
    private String proxyPort;

    /**
     * Options are copied into fields here, so later changes to them are not seen unless setOptions
     * is called again; the confirmation callback is kept for every create().
     */
    public static SOAPClientFactory getInstance(IGlobalOptions options, IUserConfirmation confirmation)
    {
        SOAPClientFactory factory = new SOAPClientFactory();
        factory.setOptions(options);
        factory.confirmation = confirmation;
        return factory;
    }

    private SOAPClientFactory()
    {
    }

    protected String getRelativeServicePath()
    {
        return "/services/CodeCollaborator_7001";
    }

    private String getServiceEndpoint()
    {
        return serverURL + getRelativeServicePath();
    }

    public CodeCollaborator create()
    {
    	// Create the client side proxy factory
    	JaxWsProxyFactoryBean cxfFactory = new JaxWsProxyFactoryBean();
    	cxfFactory.setServiceClass(CodeCollaborator.class);
        
    	// Override/set the host/port/service from the configuration parameter
        if (serverURL != null) {
        	// Without a configured URL, the bean's address is left untouched.
        	cxfFactory.setAddress(getServiceEndpoint());
        }

    	// Add authentication credentials if set
        if (userLogin != null && ticket != null)
        {
        	cxfFactory.setUsername(userLogin);
        	cxfFactory.setPassword(ticket);
        }

        // Create the proxy client interface
        CodeCollaborator proxy = (CodeCollaborator)cxfFactory.create();

        // Get the client object
        Client client = ClientProxy.getClient(proxy);
        // The cast assumes the endpoint uses CXF's HTTP transport.
        HTTPConduit http = (HTTPConduit) client.getConduit();
        
        TLSClientParameters tlsParams = http.getTlsClientParameters();  
        // The conduit may have no TLS parameters yet, so one is created and attached before the
        // settings below are applied to it.
        if (tlsParams == null) {
        	tlsParams = new TLSClientParameters();
        	http.setTlsClientParameters(tlsParams);
        }
        // Keeps host name checking against the certificate enabled.
        tlsParams.setDisableCNCheck(false);
        // Each create() builds a new trust manager array.
        tlsParams.setTrustManagers(getTrustManagers());

        // The proxy is configured only for a non-empty host; the port comes from getProxyPort.
        if (!StringUtils.isEmpty(proxyHost)) {
	        HTTPClientPolicy policy = http.getClient();
	        if (policy == null) {
	        	policy = new HTTPClientPolicy();
	        	http.setClient(policy);
	        }
	        policy.setProxyServer(proxyHost);
	        policy.setProxyServerPort(getProxyPort());
        }

        return proxy;
    }

    /**
     * Trusts what the JDK trusts, and asks the user confirmation about any other certificate chain.
     */
    private TrustManager[] getTrustManagers()
    {
        try
        {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            // A null KeyStore initialises the factory with the JDK's default trust store.
            factory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            // If there are several X509 managers, the last one wins; if there are none, null is
            // passed to the wrapper.
            for (TrustManager manager : factory.getTrustManagers())
            {
                if (manager instanceof X509TrustManager)
                    defaultTrustManager = (X509TrustManager) manager;
            }
            return new TrustManager[] { new UserConfirmationX509TrustManager(defaultTrustManager, confirmation) };
        }
        catch (KeyStoreException e)
        {
            // Checked setup failures are rethrown as Error, which aborts create().
            throw new Error(e);
        }
        catch (NoSuchAlgorithmException e)
        {
            throw new Error(e);
        }
    }

    public void setOptions(IGlobalOptions options)
    {
        // A null URL from the options leaves any previous serverURL in place.
        setURL(options.getUrl());
        setProxy(options.getServerProxyHost(), options.getServerProxyPort());
    }

    private void setProxy(String host, String port)
    {
    	proxyHost = host;
    	proxyPort = port;
    }
    
    private int getProxyPort() {
        // try to parse the configured proxy port
    	// if does not exist, default to Protocol default from http or https based on prefix of host
        int port;
        try {
        	// For example, "8080" parses to 8080, while null or "abc" falls back to 80, or to 443
        	// when the host starts with "https:" in any case.
        	port = Integer.parseInt(proxyPort);
        }
        catch (NumberFormatException e) {
	        port = 80;
	        if (proxyHost != null && proxyHost.toLowerCase().startsWith("https:")) {
	            port = 443;
	        }
        }
        return port;
    }
    
    private void setURL(URL url)
    {
        if (url != null)
            serverURL = url.toString();
    }

    /**
     * Setting either value to null leaves credentials off for later create() calls.
     */
    public void setTicket(String userLogin, String ticket)
    {
        this.userLogin = userLogin;
        this.ticket = ticket;
    }
}
