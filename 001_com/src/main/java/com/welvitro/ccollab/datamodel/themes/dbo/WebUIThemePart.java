/*
 * Wraps a theme part's data as an engine object. The public getters and setters call the matching
 * raw-data methods, and those call a WebUIThemePartDataAccess built over the same data object
 * given to the base class. Both layers therefore read and write the same fields, and no value is
 * checked or converted on the way.
 */
package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePart;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartDataAccess;

/**
 * {@see IWebUIThemePart}
 */
public class WebUIThemePart
        extends EngineObjectBase<WebUIThemePart, WebUIThemePartData>
        implements IWebUIThemePart, IWebUIThemePartDataAccess {

    /**
     * Built once in the constructor over the data also passed to super, so its writes land in the
     * object the engine base holds.
     */
    private final IWebUIThemePartDataAccess dataAccess;

    public WebUIThemePart(Engine engine, WebUIThemePartData data) {
        super(engine, data);
        dataAccess = new WebUIThemePartDataAccess(data);
    }

    /**
     * This class has no setter for the info id; it comes from the data object as built.
     */
    @Override
    public Integer getInfoId() {
        return getInfoIdRawData();
    }

    @Override
    public Integer getThemeId() {
        return getThemeIdRawData();
    }

    @Override
    public Integer getLinkedInfoId() {
        return getLinkedInfoIdRawData();
    }

    @Override
    public void setLinkedInfoId(Integer linkedInfoId) {
        setLinkedInfoIdRawData(linkedInfoId);
    }

    @Override
    public String getValue() {
        return getValueRawData();
    }

    @Override
    public void setValue(String value) {
        setValueRawData(value);
    }

    @Override
    public Integer getInfoIdRawData() {
        return dataAccess.getInfoIdRawData();
    }

    @Override
    public Integer getThemeIdRawData() {
        return dataAccess.getThemeIdRawData();
    }

    @Override
    public Integer getLinkedInfoIdRawData() {
        return dataAccess.getLinkedInfoIdRawData();
    }

    @Override
    public void setLinkedInfoIdRawData(Integer linkedInfoId) {
        dataAccess.setLinkedInfoIdRawData(linkedInfoId);
    }

    /**
     * The theme id can be set only through this raw-data method here; the public part of this
     * class exposes just its getter.
     */
    @Override
    public void setThemeIdRawData(Integer themeId) {
        dataAccess.setThemeIdRawData(themeId);
    }

    @Override
    public String getValueRawData() {
        return dataAccess.getValueRawData();
    }

    @Override
    public void setValueRawData(String value) {
        dataAccess.setValueRawData(value);
    }
}
