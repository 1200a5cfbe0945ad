package com.welvitro.ccollab.datamodel.themes;

/**
 * The interface for access to theme part internals during the theme part internal initialization.
 */
public interface IWebUIThemePartDataAccess {
    /**
     * Info id has no setter even here, so a part never changes which info it belongs to.
     */
    Integer getInfoIdRawData();
    Integer getThemeIdRawData();

    Integer getLinkedInfoIdRawData();
    void setLinkedInfoIdRawData(Integer linkedInfoId);

    /**
     * Unlike IWebUIThemePart, this interface lets the theme id be reassigned.
     */
    void setThemeIdRawData(Integer themeId);

    String getValueRawData();
    void setValueRawData(String value);
}
