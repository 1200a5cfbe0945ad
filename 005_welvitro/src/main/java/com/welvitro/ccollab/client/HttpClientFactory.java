package com.welvitro.ccollab.client;

import org.apache.commons.httpclient.HttpClient;
import org.apache.commons.httpclient.MultiThreadedHttpConnectionManager;
import org.apache.commons.httpclient.UsernamePasswordCredentials;
import org.apache.commons.httpclient.auth.AuthScope;
import org.apache.commons.httpclient.params.HostParams;
import org.apache.commons.lang.StringUtils;

/**
 * Makes the HTTP clients that talk to the server, set up from a transport configuration: its
 * proxy, its credentials and the headers sent with every request.
 */
public final class HttpClientFactory
{
    private HttpClientFactory() {
    }

    public static HttpClient getHttpClient(HttpClientConfigBase<?> config)
    {
        HttpClient client = new HttpClient(new MultiThreadedHttpConnectionManager());
        if (StringUtils.isNotBlank(config.getProxyHost()))
        {
            int port = StringUtils.isNotBlank(config.getProxyPort()) ? Integer.parseInt(config.getProxyPort().trim()) : 80;
            client.getHostConfiguration().setProxy(config.getProxyHost().trim(), port);
        }
        if (config.getUsername() != null)
        {
            client.getState().setCredentials(AuthScope.ANY,
                    new UsernamePasswordCredentials(config.getUsername(), config.getPassword()));
            // The server answers an unauthenticated call with a fault, not a 401 challenge, so
            // the credentials go with the first request.
            client.getParams().setAuthenticationPreemptive(true);
        }
        client.getHostConfiguration().getParams().setParameter(HostParams.DEFAULT_HEADERS, config.getAllHeaders());
        return client;
    }
}
