/*
 * Manages the set of themes: choosing the default by key, setting up, checking and restoring
 * built-in themes, testing whether a title or key is taken, creating from a base theme, deleting,
 * saving, listing, and looking up part info by Integer id.
 */
package com.welvitro.ccollab.datamodel.themes;

import java.util.List;
import java.util.Map;

public interface IWebUIThemesManager {
    IWebUITheme getDefaultTheme();
    void setDefaultThemeKey(String themeKey);

    void checkIntegrity();
    void initBuiltInThemes();
    void restoreBuiltInThemes();

    boolean isThemeTitleExists(String title);
    boolean isThemeExists(String themeKey);
    IWebUITheme createTheme(String title, String description, IWebUITheme baseTheme);
    boolean deleteTheme(String themeKey);
    void saveTheme(IWebUITheme theme);

    List<IWebUITheme> enumThemes();
    IWebUITheme getTheme(String themeKey);

    Map<Integer, IWebUIThemePartInfo> enumPartInfo();
    IWebUIThemePartInfo getPartInfo(IWebUIThemePart themePart);
}
