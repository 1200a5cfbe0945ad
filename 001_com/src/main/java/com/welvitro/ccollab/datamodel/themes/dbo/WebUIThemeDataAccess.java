/*
 * Exposes the fields of one WebUIThemeData through the raw-data accessor interface. Each getter
 * and setter reads or writes the wrapped object directly, so a change is seen by everything
 * holding that same data object.
 */
package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemeDataAccess;

/**
 * Accessor that provides access to the raw data of a theme. Writes go to the data object itself.
 */
public class WebUIThemeDataAccess implements IWebUIThemeDataAccess {
    /**
     * Held by reference, not copied, so writes made here reach the caller's data object.
     */
    private final WebUIThemeData data;

    public WebUIThemeDataAccess(WebUIThemeData data) {
        this.data = data;
    }

    @Override
    public String getThemeKeyRawData() {
        return data.key;
    }

    @Override
    public void setThemeKeyRawData(String themeKey) {
        data.key = themeKey;
    }

    @Override
    public String getTitleRawData() {
        return data.title;
    }

    @Override
    public void setTitleRawData(String title) {
        data.title = title;
    }

    @Override
    public String getDescriptionRawData() {
        return data.description;
    }

    @Override
    public void setDescriptionRawData(String description) {
        data.description = description;
    }

    /**
     * Returns true only when the stored character equals CHAR_Y. CHAR_N, any other character and
     * null all read as false, because equals is called on the constant.
     */
    @Override
    public boolean isBuiltInRawData() {
        return Engine.CHAR_Y.equals(data.builtin);
    }

    @Override
    public void setBuiltInRawData(boolean value) {
        data.builtin = value ? Engine.CHAR_Y : Engine.CHAR_N;
    }
}
