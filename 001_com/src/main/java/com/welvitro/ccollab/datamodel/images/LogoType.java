/*
 * Lists the three logos, each tied to a path that ImageManager resolves under the content cache.
 * IsSerializable lets the values travel over GWT RPC.
 */
package com.welvitro.ccollab.datamodel.images;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

public enum LogoType implements Serializable, IsSerializable
{
    NO_LOGO( "images/no_logo_selected_250x50.png" ), 
    LOGIN_LOGO( "/logos/company_login_logo.dat" ), 
    CUSTOM_LOGO( "/logos/company_home_logo.dat" );

    private String imagePath;

    LogoType( String path )
    {
        imagePath = path;
    }

    public String getImagePath()
    {
        return imagePath;
    }
}
