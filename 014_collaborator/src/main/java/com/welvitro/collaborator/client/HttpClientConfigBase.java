/*
 * Adds HTTP options to the transport settings: extra request headers, a certificate confirmation
 * callback, a retry count, a client GUID, a user agent and a product build string. Setters return
 * T through self(), so they chain with the inherited ones. Headers accumulate in a list, with one
 * name/value field per Header object.
 */
package com.welvitro.collaborator.client;

import com.welvitro.collaborator.client.ssl.IUserConfirmation;

import java.net.URL;
import java.util.ArrayList;
import java.util.Collection;

import org.apache.http.entity.mime.Header;
import org.apache.http.entity.mime.MinimalField;

/**
 * Http client config base
 */
public abstract class HttpClientConfigBase<T extends HttpClientConfigBase<T>> extends
        BaseTransportConfig<T> {
    private final Collection<Header> headers = new ArrayList<Header>();
    private IUserConfirmation userConfirmation;
    /**
     * Stays -1 until setRetriesAmount is called.
     */
    private int retriesAmount = -1;
    /**
     * These three strings default to empty rather than null.
     */
    private String clientGuid = "";
    private String userAgent = "";
    private String productBuild = "";

    protected HttpClientConfigBase() {
    }

    protected HttpClientConfigBase(URL url, String username, String password,
            String proxyHost, String proxyPort, Boolean isOverriteTrustStoreInSSL) {
        super(url, username, password, proxyHost, proxyPort, isOverriteTrustStoreInSSL);
    }

    public T addHeader(String headerName, String headerValue) {
        // Each call makes its own Header, so repeating a name adds a second entry instead of
        // replacing the first.
        MinimalField field = new MinimalField(headerName, headerValue);
        final Header header = new Header();
        header.addField(field);
        headers.add(header);
        return self();
    }

    public Collection<Header> getAllHeaders() {
        // Returns the internal list itself, so later addHeader calls show through it and callers
        // can change it.
        return headers;
    }

    public IUserConfirmation getUserConfirmation() {
        return userConfirmation;
    }

    public T setUserConfirmation(IUserConfirmation userConfirmation) {
        this.userConfirmation = userConfirmation;
        return self();
    }

    public int getRetriesAmount() {
        return retriesAmount;
    }

    public T setRetriesAmount(int retriesAmount) {
        this.retriesAmount = retriesAmount;
        return self();
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public T setClientGuid(String clientGuid) {
        this.clientGuid = clientGuid;
        return self();
    }

    public String getUserAgent() {
        return userAgent;
    }

    public T setUserAgent(String userAgent) {
        this.userAgent = userAgent;
        return self();
    }

    public String getProductBuild() {
        return productBuild;
    }

    public T setProductBuild(String productBuild) {
        this.productBuild = productBuild;
        return self();
    }
}
