/*
 * Wraps one WebUIThemePartInfoData record as an engine object and exposes its fields as strings.
 * Each public getter calls the matching raw-data method, and each raw-data method forwards to a
 * WebUIThemePartInfoDataAccess built over the same data instance that is passed to the base
 * constructor. Reads and writes through this object therefore act on that one shared record. In
 * this class, only the id, title and description have setters.
 */
package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.ccollab.datamodel.EngineObjectBase;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo;
import com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfoDataAccess;

/**
 * {@see IWebUIThemePartInfo}
 */
public class WebUIThemePartInfo
        extends EngineObjectBase<WebUIThemePartInfo, WebUIThemePartInfoData>
        implements IWebUIThemePartInfo, IWebUIThemePartInfoDataAccess {

    /**
     * Provides access to raw data of the object.
     */
    private IWebUIThemePartInfoDataAccess dataAccess;
    
    public WebUIThemePartInfo(Engine engine, WebUIThemePartInfoData data) {
        super(engine, data);
        // The accessor wraps the very data instance given to super, so the setters below change
        // that same record and no copy.
        dataAccess = new WebUIThemePartInfoDataAccess(data);
    }
    //region IWebUIThemePartInfo

    /**
     * {@see IWebUIThemePartInfo#getElementType}
     */
    @Override
    public String getElementType() {
        // The element type is kept as a single character code in the data, so this returns its
        // one-character string form, made by the accessor.
        return getElementTypeRawData();
    }

    /**
     * {@see IWebUIThemePartInfo#getGroup}
     */
    @Override
    public String getGroup() {
        // The group is stored as a character code, like the element type, and comes back as a
        // one-character string.
        return getGroupRawData();
    }

    /**
     * {@see IWebUIThemePartInfo#getCssPropertyType}
     */
    @Override
    public String getCssPropertyType() {
        // Returned as stored, since the CSS property type is already held as a short string.
        return getCssPropertyTypeRawData();
    }

    /**
     * {@see IWebUIThemePartInfo#getName}
     */
    @Override
    public String getName() {
        return getNameRawData();
    }

    /**
     * {@see IWebUIThemePartInfo#getTitle}
     */
    @Override
    public String getTitle() {
        // Title and description pass straight through with no conversion.
        return this.getTitleRawData();
    }

    /**
     * {@see IWebUIThemePartInfo#getDescription}
     */
    @Override
    public String getDescription() {
        return this.getDescriptionRawData();
    }

    //endregion

    //region Implementation of IWebUIThemePartInfoDataAccess

    @Override
    public void setIdRawData(Integer id) {
        // Writes the id directly into the shared data record through the accessor.
        dataAccess.setIdRawData(id);
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getElementTypeRawData}
     */
    @Override
    public String getElementTypeRawData() {
        // All raw-data methods below delegate one-to-one to the accessor; none of them validates
        // or converts anything itself.
        return dataAccess.getElementTypeRawData();
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getGroupRawData}
     */
    @Override
    public String getGroupRawData() {
        return dataAccess.getGroupRawData();
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getCssPropertyTypeRawData}
     */
    @Override
    public String getCssPropertyTypeRawData() {
        return dataAccess.getCssPropertyTypeRawData();
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getNameRawData}
     */
    @Override
    public String getNameRawData() {
        return dataAccess.getNameRawData();
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getTitleRawData}
     */
    @Override
    public String getTitleRawData() {
        return dataAccess.getTitleRawData();
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#setTitleRawData}
     */
    @Override
    public void setTitleRawData(String title) {
        // No length check happens here, so a title outside the Lengths limits is only caught where
        // the data's validators are applied.
        dataAccess.setTitleRawData(title);
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#getDescriptionRawData}
     */
    @Override
    public String getDescriptionRawData() {
        return dataAccess.getDescriptionRawData();
    }

    /**
     * {@see IWebUIThemePartInfoDataAccess#setDescriptionRawData}
     */
    @Override
    public void setDescriptionRawData(String description) {
        // Like the title setter, this stores the value unchecked.
        dataAccess.setDescriptionRawData(description);
    }

    //endregion

}
