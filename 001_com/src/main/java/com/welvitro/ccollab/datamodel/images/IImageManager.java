/*
 * Declares one call that returns a chosen logo as Base64 text.
 */
package com.welvitro.ccollab.datamodel.images;

import java.io.IOException;

public interface IImageManager
{
    String getLogoImageBase64( LogoType logoType, boolean displaySettings )
        throws IOException;

}
