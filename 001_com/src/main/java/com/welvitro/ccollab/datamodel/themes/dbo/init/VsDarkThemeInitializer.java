package com.welvitro.ccollab.datamodel.themes.dbo.init;

import java.util.Collections;
import java.util.Map;

/**
 * Supplies the fixed GUID, title and description of the built-in dark theme. Only the inner border
 * width of highlighting is known for it (the value database conversion 12 sets); its other colours
 * cannot be worked out from the code around it, so they stay at the neutral default values.
 */
public class VsDarkThemeInitializer extends BaseThemeInitializer {
    public static final String THEME_GUID = "3C9B1E5F7A2D4B6E8F0A1C3E5B7D9F24";

    private static final String THEME_TITLE = "Dark";

    private static final String THEME_DESCRIPTION = "Dark WebUI theme";

    private static final Map<String, String> VALUES =
            Collections.singletonMap("Highlighting_InnerBorderWidth", "2px 0px 2px 0px");

    VsDarkThemeInitializer() {
        super();
    }

    @Override
    protected String getThemeGuid() {
        return THEME_GUID;
    }

    @Override
    protected String getThemeTitle() {
        return THEME_TITLE;
    }

    @Override
    protected String getThemeDescription() {
        return THEME_DESCRIPTION;
    }

    @Override
    protected String getPartValue(String partName, String defaultValue) {
        return VALUES.getOrDefault(partName, defaultValue);
    }
}
