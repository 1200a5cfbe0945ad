package com.welvitro.collaborator.client;

import java.net.URL;

/**
 * Http client config: the connection settings that HttpClientFactory builds a client from.
 */
public final class HttpClientConfig extends HttpClientConfigBase<HttpClientConfig> {

    public HttpClientConfig(URL url, String username, String password,
            String proxyHost, String proxyPort, Boolean isOverriteTrustStoreInSSL) {
        super(url, username, password, proxyHost, proxyPort, isOverriteTrustStoreInSSL);
    }
}
