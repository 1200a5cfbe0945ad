/*
 * Exposes the fields of one WebUIThemePartData through the raw-data accessor interface, reading
 * and writing the wrapped object directly. The info id is read-only here, while the theme id,
 * linked info id and value can be set.
 */
package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartDataAccess;

/**
 * Accessor that provides access to the raw data of a theme part. Writes go to the data object
 * itself.
 */
public class WebUIThemePartDataAccess implements IWebUIThemePartDataAccess {
    /**
     * Held by reference, so writes show up in the same data object that a WebUIThemePart wraps.
     */
    private final WebUIThemePartData data;

    public WebUIThemePartDataAccess(WebUIThemePartData data) {
        this.data = data;
    }

    @Override
    public Integer getInfoIdRawData() {
        return data.infoId;
    }

    @Override
    public Integer getThemeIdRawData() {
        return data.themeId;
    }

    @Override
    public Integer getLinkedInfoIdRawData() {
        return data.linkedInfoId;
    }

    @Override
    public void setLinkedInfoIdRawData(Integer linkedInfoId) {
        data.linkedInfoId = linkedInfoId;
    }

    @Override
    public void setThemeIdRawData(Integer themeId) {
        data.themeId = themeId;
    }

    @Override
    public String getValueRawData() {
        return data.value;
    }

    @Override
    public void setValueRawData(String value) {
        data.value = value;
    }
}
