/*
 * Lists the NameID formats offered as drop-down choices. getValue and toString return the constant
 * name, such as "EMAIL_ADDRESS", while getDisplayName returns the label, such as "Email Address".
 * So valueOf(toString()) gives back the same constant, and getHelpText always returns null.
 */
package com.welvitro.ccollab.datamodel.sso;

import com.welvitro.ccollab.datamodel.client.IDropDownItem;

public enum SamlNameIdFormat implements IDropDownItem {
    EMAIL_ADDRESS("Email Address"),
    UNSPECIFIED("Unspecified");

    private String value;

    SamlNameIdFormat(String value) {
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
