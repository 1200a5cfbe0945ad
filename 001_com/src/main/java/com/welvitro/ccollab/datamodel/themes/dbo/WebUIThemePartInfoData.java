/*
 * Holds one theme part's fields as public mutable fields, with defaults and length rules. The
 * constructor fills every declared field, so none starts out null: element type and group get
 * their UNDEFINED character codes, the CSS type gets its UNDEFINED short name, and the strings
 * start empty. getValidators adds min/max validators for the four string fields, keyed by the
 * names in Fields and bounded by the values in Lengths.
 */
package com.welvitro.ccollab.datamodel.themes.dbo;

import com.welvitro.ccollab.datamodel.DataObjectBase;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.ccollab.datamodel.themes.CssPropertyType;
import com.welvitro.ccollab.datamodel.themes.WebUIThemeElementType;
import com.welvitro.ccollab.datamodel.themes.WebUIThemePartGroup;

import java.util.Map;

/**
 * Element type and group are stored as Character codes, not enums; the accessor reads and writes
 * these public fields directly.
 */
public class WebUIThemePartInfoData extends DataObjectBase<WebUIThemePartInfo, WebUIThemePartInfoData>{

    /**
     * {@see com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo#getElementType}
     */
    public Character elementType;

    /**
     * {@see com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo#getGroup}
     */
    public Character group;

    /**
     * {@see com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo#getCssPropertyType}
     */
    public String cssPropertyType;

    /**
     * {@see com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo#getName}
     */
    public String name;

    /**
     * {@see com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo#getTitle}
     */
    public String title;

    /**
     * {@see com.welvitro.ccollab.datamodel.themes.IWebUIThemePartInfo#getDescription}
     */
    public String description;

    //region Constructor

    public WebUIThemePartInfoData() {
        // UNDEFINED codes mean that a fresh record yields a defined one-character string from the
        // accessor instead of the text "null".
        elementType = WebUIThemeElementType.UNDEFINED.getCode();
        group = WebUIThemePartGroup.UNDEFINED.getCode();
        cssPropertyType = CssPropertyType.UNDEFINED.getShortName();
        // Empty name and title are shorter than their minimum of 1 in Lengths, while the empty
        // description meets its minimum of 0.
        name = "";
        title = "";
        description = "";
    }

    //endregion

    @Override
    public void getValidators(Map<String, DataValidator> validators) {
        // Calling super first keeps whatever the base class adds; a later put with the same key
        // would replace an earlier entry.
        super.getValidators(validators);
        // Only the four string fields get validators here; element type and group get none. The
        // CSS property type is limited to 1 to 4 characters.
        validators.put(
                Fields.CSS_PROPERTY_TYPE,
                new DataValidator(Lengths.CSS_PROPERTY_TYPE_MIN, Lengths.CSS_PROPERTY_TYPE));
        validators.put(
                Fields.NAME,
                new DataValidator(Lengths.NAME_MIN, Lengths.NAME));
        validators.put(
                Fields.TITLE,
                new DataValidator(Lengths.TITLE_MIN, Lengths.TITLE));
        validators.put(
                Fields.DESCRIPTION,
                new DataValidator(Lengths.DESCRIPTION_MIN, Lengths.DESCRIPTION));
    }

    /**
     * Names of fields.
     */
    public static class Fields {
        /**
         * These names serve as the keys of the validator map built above.
         */
        public static final String
                ID = "id",
                ELEMENT_TYPE = "elementType",
                CSS_PROPERTY_TYPE = "cssPropertyType",
                GROUP = "group",
                NAME = "name",
                TITLE = "title",
                DESCRIPTION = "description";
    }

    /**
     * Minimum and maximum length per field; for example, the description may be empty and at most
     * 255 characters long.
     */
    public static class Lengths {

        /**
         * {@see IWebUIThemePartInfo#getCssPropertyType}
         */
        public static final int
                CSS_PROPERTY_TYPE_MIN = 1,
                CSS_PROPERTY_TYPE = 4,
                NAME_MIN = 1,
                NAME = 127,
                TITLE_MIN = 1,
                TITLE = 127,
                DESCRIPTION_MIN = 0,
                DESCRIPTION = 255;
    }
}
