/*
 * A mutable holder with one getter and setter per setting and no checks, so null or empty values
 * pass through unchanged. AbstractApi reads it afresh each time it builds a batch. The URL, login,
 * password, proxy, SSL, retry, client id, user agent and build values go into the BatchRequest.
 * The login, ticket and password decide which authentication request is queued, and the metadata
 * flag and its three strings decide the metadata request.
 */
package com.welvitro.collaborator.json.api;

import com.welvitro.collaborator.client.ssl.IUserConfirmation;

import java.net.URL;

/**
 * How the JSON API reaches the server and who it acts for. Every API made from one
 * CollaboratorJsonApi shares one instance, so a change here applies to all of them.
 */
public class ConnectionOptions {
    private URL serverUrl;
    /**
     * Sent with both kinds of authentication request, whichever one the ticket selects.
     */
    private String login;
    private String password;
    /**
     * Only a non-empty ticket is used, because addAuthenticateRequest checks it with isNotEmpty.
     * Null and an empty string both make it fall back to getLoginTicket with the login and
     * password.
     */
    private String loginTicket;
    private String proxyHost;
    private String proxyPort;
    /**
     * Boxed, so it may stay null; createBatchRequest passes it to BatchRequest as it is.
     */
    private Boolean overriteTrustStoreInSSL;
    private IUserConfirmation userConfirmation;
    /**
     * Defaults to -1. For comparison, HttpClientFactory adds a retry handler only when a config's
     * retries amount is zero or more.
     */
    private int retriesAmount = -1;
    /**
     * These three start as empty strings rather than null and go into every BatchRequest as they
     * are.
     */
    private String clientGuid = "";
    private String userAgent = "";
    private String productBuild = "";
    /**
     * False by default. In that case addMetadataRequest queues nothing and returns before it reads
     * the three fields below.
     */
    private boolean metadataEnable;
    /**
     * clientName, expectedServerVersion and clientStringId are copied into the Metadata object
     * only while metadataEnable is true.
     */
    private String clientName;
    private String expectedServerVersion;
    private String clientStringId;

    public URL getServerUrl() {
        return serverUrl;
    }

    public void setServerUrl(URL serverUrl) {
        this.serverUrl = serverUrl;
    }

    public String getLogin() {
        return login;
    }

    public void setLogin(String login) {
        this.login = login;
    }

    public String getPassword() {
        return password;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    /**
     * The login ticket that authenticates each batch; without one, each batch logs in with the
     * password.
     */
    public String getLoginTicket() {
        return loginTicket;
    }

    public void setLoginTicket(String loginTicket) {
        this.loginTicket = loginTicket;
    }

    public String getProxyHost() {
        return proxyHost;
    }

    public void setProxyHost(String proxyHost) {
        this.proxyHost = proxyHost;
    }

    public String getProxyPort() {
        return proxyPort;
    }

    public void setProxyPort(String proxyPort) {
        this.proxyPort = proxyPort;
    }

    public Boolean isOverriteTrustStoreInSSL() {
        return overriteTrustStoreInSSL;
    }

    public void setOverriteTrustStoreInSSL(Boolean overriteTrustStoreInSSL) {
        this.overriteTrustStoreInSSL = overriteTrustStoreInSSL;
    }

    public IUserConfirmation getUserConfirmation() {
        return userConfirmation;
    }

    public void setUserConfirmation(IUserConfirmation userConfirmation) {
        this.userConfirmation = userConfirmation;
    }

    public int getRetriesAmount() {
        return retriesAmount;
    }

    public void setRetriesAmount(int retriesAmount) {
        this.retriesAmount = retriesAmount;
    }

    public String getClientGuid() {
        return clientGuid;
    }

    public void setClientGuid(String clientGuid) {
        this.clientGuid = clientGuid;
    }

    public String getUserAgent() {
        return userAgent;
    }

    public void setUserAgent(String userAgent) {
        this.userAgent = userAgent;
    }

    public String getProductBuild() {
        return productBuild;
    }

    public void setProductBuild(String productBuild) {
        this.productBuild = productBuild;
    }

    /**
     * Whether each batch starts with a SessionService.setMetadata request.
     */
    public boolean isMetadataEnable() {
        return metadataEnable;
    }

    public void setMetadataEnable(boolean metadataEnable) {
        this.metadataEnable = metadataEnable;
    }

    public String getClientName() {
        return clientName;
    }

    public void setClientName(String clientName) {
        this.clientName = clientName;
    }

    public String getExpectedServerVersion() {
        return expectedServerVersion;
    }

    public void setExpectedServerVersion(String expectedServerVersion) {
        this.expectedServerVersion = expectedServerVersion;
    }

    public String getClientStringId() {
        return clientStringId;
    }

    public void setClientStringId(String clientStringId) {
        this.clientStringId = clientStringId;
    }
}
