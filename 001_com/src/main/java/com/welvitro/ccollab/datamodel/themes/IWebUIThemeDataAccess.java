/*
 * Paired raw getters and setters for a theme's key, title, description and built-in flag; unlike
 * IWebUITheme, the key here is settable.
 */
package com.welvitro.ccollab.datamodel.themes;

public interface IWebUIThemeDataAccess {
    String getThemeKeyRawData();
    void setThemeKeyRawData(String themeKey);

    String getTitleRawData();
    void setTitleRawData(String title);

    String getDescriptionRawData();
    void setDescriptionRawData(String description);

    boolean isBuiltInRawData();
    void setBuiltInRawData(boolean value);
}
