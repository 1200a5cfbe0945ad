/*
 * Thin adapter that reads and writes the public fields of a single WebUIThemePartInfoData record.
 * Character codes are turned into strings on read, while string fields are passed through as
 * stored. It holds a direct reference and not a copy, so any change made here is seen by every
 * other holder of the same record.
 */
package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfoDataAccess;

/**
 * Accessor that provides access to IWebUIThemePartInfo
 */
public class WebUIThemePartInfoDataAccess implements IWebUIThemePartInfoDataAccess {
    /**
     * Final, so the accessor stays bound to the one record supplied at construction.
     */
    private final WebUIThemePartInfoData data;

    public WebUIThemePartInfoDataAccess(WebUIThemePartInfoData data) {
        this.data = data;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getId}
     */
    @Override
    public Integer getId() {
        // The id field is not declared in the data class itself, so it comes from its base class.
        return data.id;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#setIdRawData}
     */
    @Override
    public void setIdRawData(Integer id) {
        data.id = id;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getElementTypeRawData}
     */
    @Override
    public String getElementTypeRawData() {
        // Because elementType is a Character reference, String.valueOf(Object) is chosen: a stored
        // code gives a one-character string, and a null field gives "null".
        return String.valueOf(data.elementType);
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getGroupRawData}
     */
    @Override
    public String getGroupRawData() {
        // Same conversion as for the element type; a null group gives the string "null".
        return String.valueOf(data.group);
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getCssPropertyTypeRawData}
     */
    @Override
    public String getCssPropertyTypeRawData() {
        return data.cssPropertyType;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getNameRawData}
     */
    @Override
    public String getNameRawData() {
        return data.name;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getTitleRawData}
     */
    @Override
    public String getTitleRawData() {
        return data.title;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#setTitleRawData}
     */
    @Override
    public void setTitleRawData(String title) {
        // Assigns without a length check; the limits in Lengths apply only through the validators.
        data.title = title;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getDescriptionRawData}
     */
    @Override
    public String getDescriptionRawData() {
        return data.description;
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#setDescriptionRawData}
     */
    @Override
    public void setDescriptionRawData(String description) {
        data.description = description;
    }
}
