/*
 * Holds the settings a client uses to reach a server: the URL, whether credentials came from the
 * user, the user name and password, and a debug flag. The constructor sets every value, and they
 * are only read afterward because no setters exist.
 */
package com.welvitro.ccollab.datamodel.client;

import java.net.URL;

public class ClientOptions {

    private URL url;
    private boolean isUserProvidedAuth;
    private String user;
    private String password;
    private boolean isDebug;

    public ClientOptions(URL url, boolean isUserProvidedAuth, String user, String password, boolean isDebug) {
        super();
        this.url = url;
        this.isUserProvidedAuth = isUserProvidedAuth;
        this.user = user;
        this.password = password;
        this.isDebug = isDebug;
    }

    public URL getURL() {
        return url;
    }

    public boolean isUserProvidedAuth() {
        return isUserProvidedAuth;
    }

    public String getUser() {
        return user;
    }

    public String getPassword() {
        return password;
    }

    public boolean isDebug() {
        return isDebug;
    }

}
