package com.welvitro.ccollab.datamodel.themes;

/**
 * CSS property type of a theme part, stored by its short name.
 */
public enum CssPropertyType {
    UNDEFINED("Undefined", "U");

    private final String name;
    private final String shortName;

    CssPropertyType(String name, String shortName) {
        this.name = name;
        this.shortName = shortName;
    }

    public String getName() {
        return name;
    }

    public String getShortName() {
        return shortName;
    }
}
