package com.welvitro.collaborator.rtc.process;

import org.eclipse.emf.ecore.impl.BasicEObjectImpl;

/**
 * The Collaborator server a follow-up action talks to, as its configuration names it. Fields left
 * unset fall back to the server-wide settings. It is handed to transaction tasks, so it is an
 * EObject like Configuration.
 */
public class ConnectionInfo extends BasicEObjectImpl {
    private String url;
    private String proxyHost;
    private String proxyPort;
    private String userID;
    private String userPassword;

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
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

    public String getUserID() {
        return userID;
    }

    public void setUserID(String userID) {
        this.userID = userID;
    }

    public String getUserPassword() {
        return userPassword;
    }

    public void setUserPassword(String userPassword) {
        this.userPassword = userPassword;
    }
}
