package com.welvitro.ccollab.datamodel.themes;

import java.util.Collection;

/**
 * The interface for access to theme internals during the theme internal initialization.
 */
public interface IWebUIThemeInitializer {
    /**
     * This is the only shown path to the theme key and the built-in flag setters.
     */
    IWebUIThemeDataAccess getThemeData();
    Collection<IWebUIThemePartDataAccess> enumThemePartData();
}
