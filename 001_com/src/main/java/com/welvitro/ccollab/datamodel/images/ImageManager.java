/*
 * Loads a logo image from the content cache and returns it as a PNG data URI. getLogoImageBase64
 * checks the logo's system setting and the caller's flag to decide whether to load the file. When
 * the flag is set and nothing loads, it falls back to the no-logo placeholder. It then reads the
 * file with ImageIO, re-encodes it as PNG and prefixes the Base64 text.
 */
package com.welvitro.ccollab.datamodel.images;

import com.welvitro.ccollab.CollabReusable;
import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.SystemGlobals;
import com.welvitro.util.PathUtils;

import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;

import javax.imageio.ImageIO;
import javax.xml.bind.DatatypeConverter;

public class ImageManager implements IImageManager
{
    /**
     * May be null, in which case isDisplayLogoSettingOn reports every logo as hidden.
     */
    private Engine engine;

    public ImageManager( Engine engine )
    {
        this.engine = engine;
    }

    public String getLogoImageBase64( LogoType logoType, boolean displaySettings )
        throws IOException
    {
        BufferedImage bufferedImage = null;
        // With displaySettings true the file loads even when the setting is off; for example,
        // LOGIN_LOGO with getShowCompanyLoginLogo false still loads.
        if( isDisplayLogoSettingOn( logoType ) || displaySettings ) {
            bufferedImage = getBufferedImage( logoType.getImagePath() );
        }
        // A missing or unreadable file yields null, so a caller passing displaySettings true gets
        // the placeholder instead.
        if( bufferedImage == null && displaySettings ) {
            bufferedImage = getBufferedImage( LogoType.NO_LOGO.getImagePath() );
        }
        // Returns an empty string, not an empty data URI, when there is nothing to show.
        if( bufferedImage == null ) {
            return "";
        }

        byte[] imageByteArray = getLogoImageByteArray( bufferedImage );
        return getImageBase64( imageByteArray );
    }

    private boolean isDisplayLogoSettingOn( LogoType logoType )
    {
        boolean result = false;

        SystemGlobals systemGlobals = null;
        if( engine != null ) {
            systemGlobals = engine.getSystemGlobals();
        }
        if( systemGlobals == null ) {
            return result;
        }

        // NO_LOGO has no setting, so it falls to the default case and stays false.
        switch( logoType ) {
        case LOGIN_LOGO:
            result = systemGlobals.getShowCompanyLoginLogo();
            break;
        case CUSTOM_LOGO:
            result = systemGlobals.getShowCompanyLogo();
            break;
        default:
            break;
        }

        return result;
    }

    private BufferedImage getBufferedImage( String imagePath ) throws IOException
    {
        File logoImagePath = new File( getLogoImagePath( imagePath ) );
        if( !logoImagePath.exists() ) {
            return null;
        }

        // ImageIO.read returns null when no installed reader recognises the content, which covers
        // `.dat` logo files holding an unsupported format.
        return ImageIO.read( logoImagePath );
    }

    private byte[] getLogoImageByteArray( BufferedImage bufferedImage ) throws IOException
    {
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        // Re-encodes the image as PNG whatever its source format, so the bytes match the
        // `image/png` prefix added later.
        ImageIO.write( bufferedImage, "PNG", baos );
        baos.flush();
        byte[] imageInByte = baos.toByteArray();
        baos.close();
        return imageInByte;
    }

    private String getImageBase64( byte[] imageByteArray )
    {
        String base64 = "";
        if( imageByteArray != null ) {
            base64 = DatatypeConverter.printBase64Binary( imageByteArray );
        }
        base64 = "data:image/png;base64," + base64;
        return base64;
    }

    private String getLogoImagePath( String imagePath )
    {
        // Joined as parent and child, so a separator is supplied when needed. LOGIN_LOGO and
        // CUSTOM_LOGO paths carry a leading `/`; NO_LOGO's does not.
        String contentCachePath = PathUtils.canonicalize( CollabReusable.getContentCache() );
        return new File( contentCachePath, imagePath ).getPath();
    }
}
