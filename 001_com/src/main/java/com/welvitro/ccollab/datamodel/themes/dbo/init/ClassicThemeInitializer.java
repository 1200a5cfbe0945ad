/*
 * Supplies the fixed GUID, title and description of the Classic built-in theme to
 * BaseThemeInitializer through three overrides.
 */
package com.welvitro.ccollab.datamodel.themes.dbo.init;

public class ClassicThemeInitializer extends BaseThemeInitializer {
    public static final String THEME_GUID = "8168CA30D84D40C5B1A84298E0A30A72";

    private static final String THEME_TITLE = "Classic";

    private static final String THEME_DESCRIPTION = "Classic WebUI theme";

    /**
     * Package-private, so it can only be created inside this package, as the repository does.
     */
    ClassicThemeInitializer() {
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

}
