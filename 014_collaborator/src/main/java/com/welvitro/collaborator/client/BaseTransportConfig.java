/*
 * Holds connection settings shared by transport configurations: URL, credentials, proxy host and
 * port, and a trust-store override flag. The self-referencing parameter T lets every setter return
 * the concrete subclass, so chained calls keep subclass setters in reach. The full constructor
 * goes through the setters, so the password rule applies there too.
 */
package com.welvitro.collaborator.client;

import java.net.URL;

import org.apache.commons.lang.StringUtils;

/**
 * Base transport config
 * 
 */
public abstract class BaseTransportConfig<T extends BaseTransportConfig<T>> {
    private URL url;
    private String username;
    private String password;
    private String proxyHost;
    private String proxyPort;
    /**
     * Assigned only by the full constructor, so it stays null after the no-argument one.
     */
    private Boolean isOverriteTrustStoreInSSL;

    protected BaseTransportConfig() {
    }

    protected BaseTransportConfig(URL url, String username, String password,
            String proxyHost, String proxyPort, Boolean isOverriteTrustStoreInSSL) {
        setUrl(url);
        setUsername(username);
        setPassword(password);
        setProxyHost(proxyHost);
        setProxyPort(proxyPort);
        this.isOverriteTrustStoreInSSL = isOverriteTrustStoreInSSL;
    }

    /**
     * The unchecked cast holds only when a subclass binds T to itself, as in Foo extends
     * BaseTransportConfig<Foo>.
     */
    @SuppressWarnings("unchecked")
    protected T self() {
        return (T) this;
    }

    public Boolean isOverriteTrustStoreInSSL() {
        return isOverriteTrustStoreInSSL;
    }

    public URL getUrl() {
        return url;
    }

    public T setUrl(URL url) {
        this.url = url;
        return self();
    }

    public String getUsername() {
        return username;
    }

    public T setUsername(String username) {
        this.username = username;
        return self();
    }

    public String getPassword() {
        return password;
    }

    public T setPassword(String password) {
        // Null is stored as an empty string.
        this.password = StringUtils.defaultString(password);
        return self();
    }
    
    public String getProxyHost() {
        return proxyHost;
    }

    public T setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
        return self();
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public T setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
        return self();
    }
}
