/*
 * Lists the ways an SLO request can be signed, as drop-down choices. getValue and toString return
 * the constant name, such as "URL_PARAMETER", and getDisplayName returns the label, "URL
 * parameter". So valueOf(toString()) round-trips, and getHelpText always returns null.
 */
package com.welvitro.ccollab.datamodel.sso;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public enum SamlSignatureType implements IDropDownItem {
    EMBEDDED("Embedded"),
    URL_PARAMETER("URL parameter");

    private String value;

    SamlSignatureType(String value) {
        this.value = value;
    }

    @Override
    public String getValue() {
        return name();
    }

    @Override
    public String getDisplayName() {
        return value;
    }

    @Override
    public String getHelpText() {
        return null;
    }

    @Override
    public String toString() {
        return getValue();
    }
}
