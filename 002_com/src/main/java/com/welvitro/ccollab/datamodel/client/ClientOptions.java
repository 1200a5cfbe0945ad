/*
 * Holds the settings a client connects with: server URL, whether credentials came from the user,
 * the user name and password, and a debug flag. Fields are assigned only in the constructor and
 * read through getters.
 */
package com.welvitro.ccollab.datamodel.client;

import java.net.URL;

public class ClientOptions
{
    private URL url;
    private boolean isUserProvidedAuth;
    private String user;
    private String password;
    private boolean isDebug;

    /**
     * No argument is checked, so a null URL, user or password is stored as given.
     */
    public ClientOptions(URL url, boolean isUserProvidedAuth, String user, String password, boolean isDebug)
    {
        this.url = url;
        this.isUserProvidedAuth = isUserProvidedAuth;
        this.user = user;
        this.password = password;
        this.isDebug = isDebug;
    }

    public URL getURL()
    {
        return url;
    }

    public boolean isUserProvidedAuth()
    {
        return isUserProvidedAuth;
    }

    public String getUser()
    {
        return user;
    }

    public String getPassword()
    {
        return password;
    }

    public boolean isDebug()
    {
        return isDebug;
    }
}
