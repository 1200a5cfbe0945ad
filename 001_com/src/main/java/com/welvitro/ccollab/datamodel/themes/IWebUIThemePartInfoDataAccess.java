package com.welvitro.ccollab.datamodel.themes;

import com.welvitro.ccollab.datamodel.client.IHasId;

/**
 * The interface for access to theme part info internals during the theme part info internal initialization.
 */
public interface IWebUIThemePartInfoDataAccess extends IHasId {
    /**
     * Element type, group, CSS property type and name have no setters. Only the id, title and
     * description can be rewritten.
     */
    void setIdRawData(Integer id);

    String getElementTypeRawData();
    String getGroupRawData();
    String getCssPropertyTypeRawData();
    String getNameRawData();

    String getTitleRawData();
    void setTitleRawData(String title);

    String getDescriptionRawData();
    void setDescriptionRawData(String description);
}
