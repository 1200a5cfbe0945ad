package com.welvitro.util;

import java.awt.Desktop;
import java.io.IOException;
import java.net.URI;
import java.net.URISyntaxException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class Browser {

    private static final Log log = LogFactory.getLog(Browser.class);

    /**
     * Opens the specified page in the default browser.
     * 
     * @param url the URL to open
     * @throws CollabClientBrowserLaunchingException if method fails to open URL in browser.
     */
    public static void openURL( String url ) throws CollabClientBrowserLaunchingException
    {
        // On Unix, Desktop is never tried; xdg-open is used directly.
        if( !OperatingSystemInfo.isUnix() )
        {
            try
            {
                if( Desktop.isDesktopSupported() )
                {
                    Desktop d = Desktop.getDesktop();
                    if( d != null && d.isSupported( Desktop.Action.BROWSE ) )
                    {
                        d.browse( new URI( url ) );
                        // Returns only after a successful Desktop browse; an unsupported Desktop
                        // falls through to the platform commands.
                        return;
                    }
                }
            }
            catch( IOException | URISyntaxException e )
            {
                // A malformed URI or a failed browse is reported, not retried with the commands.
                throw new CollabClientBrowserLaunchingException( e );
            }
        }

        try
        {
            // fall back to platform commands if java.awt.Desktop is not usable
            Runtime rt = Runtime.getRuntime();
            if( OperatingSystemInfo.isWindows() )
            {
                // This exec overload splits the single string on whitespace. The process exit
                // status is not checked. If no platform matches, nothing is launched and no error
                // is raised.
                rt.exec( "rundll32 url.dll,FileProtocolHandler " + url );
            }
            else if( OperatingSystemInfo.isMacOs() )
            {
                rt.exec( new String[] { "open", url } );
            }
            else if( OperatingSystemInfo.isUnix() )
            {
                // open URL in default web browser
                rt.exec( new String[] { "xdg-open", url } );
            }
        }
        catch( Exception e )
        {
            throw new CollabClientBrowserLaunchingException( e );
        }
    }

}
