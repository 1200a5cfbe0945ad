package com.welvitro.collaborator.client;

import com.welvitro.collaborator.client.ssl.UserConfirmationX509TrustManager;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.util.Map;
import java.util.WeakHashMap;

import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import org.apache.commons.lang.StringUtils;
import org.apache.http.entity.mime.Header;
import org.apache.http.entity.mime.MinimalField;
import org.apache.http.impl.client.DefaultHttpRequestRetryHandler;

/**
 * Builds CollabHttpClient instances from an HttpClientConfig.
 */
public final class HttpClientFactory {

    /**
     * Clients handed out by getHttpClient, one per config, so that cookies, headers and parameters
     * set on a client survive when the config's URL is changed and the client is asked for again.
     */
    private static final Map<HttpClientConfig, CollabHttpClient> SHARED_CLIENTS =
            new WeakHashMap<HttpClientConfig, CollabHttpClient>();

    private HttpClientFactory() {
    }

    /**
     * Returns the client kept for this config, pointed at the config's current URL.
     */
    public static CollabHttpClient getHttpClient(HttpClientConfig config) {
        return getCollabHttpClient(config, true);
    }

    /**
     * @param shared true to reuse the client kept for this config, false for a new client
     */
    public static CollabHttpClient getCollabHttpClient(HttpClientConfig config, boolean shared) {
        if (!shared || config == null) {
            return createClient(config);
        }
        synchronized (SHARED_CLIENTS) {
            CollabHttpClient client = SHARED_CLIENTS.get(config);
            if (client == null) {
                client = createClient(config);
                SHARED_CLIENTS.put(config, client);
            } else if (config.getUrl() != null) {
                client.setUrl(config.getUrl().toExternalForm());
            }
            return client;
        }
    }

    private static CollabHttpClient createClient(HttpClientConfig config) {
        if (config == null) {
            return new CollabHttpClient("");
        }
        CollabHttpClient client = new CollabHttpClient(config.getUserAgent());
        if (config.getUrl() != null) {
            client.setUrl(config.getUrl().toExternalForm());
        }
        if (StringUtils.isNotBlank(config.getProxyHost())) {
            int port = -1;
            try {
                port = Integer.parseInt(config.getProxyPort());
            } catch (NumberFormatException e) {
                // no port given: the scheme's default port is used
            }
            client.setProxy(config.getProxyHost(), port, null, null);
        }
        if (config.getRetriesAmount() >= 0) {
            client.setHttpRequestRetryHandler(new DefaultHttpRequestRetryHandler(config.getRetriesAmount(), false));
        }
        if (StringUtils.isNotBlank(config.getClientGuid())) {
            client.setHeader(RequestConstants.CLIENT_GUID_HEADER, config.getClientGuid());
        }
        if (StringUtils.isNotBlank(config.getProductBuild())) {
            client.setHeader(RequestConstants.BUILD_HEADER, config.getProductBuild());
        }
        for (Header header : config.getAllHeaders()) {
            for (MinimalField field : header.getFields()) {
                client.setHeader(field.getName(), field.getBody());
            }
        }
        if (config.getUserConfirmation() != null) {
            client.setSslContext(createSslContext(config));
        }
        return client;
    }

    /**
     * Trusts what the JDK trusts, and asks the config's user confirmation about any other
     * certificate chain.
     */
    private static SSLContext createSslContext(HttpClientConfig config) {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            X509TrustManager defaultTrustManager = null;
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    defaultTrustManager = (X509TrustManager) manager;
                }
            }
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[] {
                    new UserConfirmationX509TrustManager(defaultTrustManager, config.getUserConfirmation()) }, null);
            return context;
        } catch (GeneralSecurityException e) {
            throw new IllegalStateException("Could not set up SSL: " + e.getMessage(), e);
        }
    }
}
