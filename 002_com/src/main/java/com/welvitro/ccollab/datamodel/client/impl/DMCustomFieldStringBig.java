/*
 * Large free-text custom field limited only by minimum and maximum length, with no pattern check.
 * getErrorMessage takes the single submitted value and returns the first length rule it breaks, or
 * null when the value passes.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.Set;

@Convertible
public class DMCustomFieldStringBig extends DMCustomField implements ICustomFieldStringBig, IsSerializable {
    static final DMCustomFieldType TYPE = DMCustomFieldType.STRINGBIG;

    @Convert
    private String defaultValue;
    @Convert
    private int minimumLength;
    @Convert
    private int maximumLength;

    public DMCustomFieldStringBig(InitData superInitData, String defaultValue, int minimumLength, int maximumLength) {
        super(superInitData);
        this.defaultValue = defaultValue;
        this.minimumLength = minimumLength;
        this.maximumLength = maximumLength;
    }

    private DMCustomFieldStringBig() {
    }

    public String getDefaultValue() {
        return defaultValue;
    }

    public int getMaximumLength() {
        return maximumLength;
    }

    public int getMinimumLength() {
        return minimumLength;
    }

    public <T> T accept(ICustomField.ICustomFieldVisitor<T> visitor) {
        return visitor.visit(this);
    }

    /**
     * @see Object#toString()
     */
    public String toString() {
        ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("defaultValue", defaultValue);
        builder.append("minimumLength", minimumLength);
        builder.append("maximumLength", maximumLength);
        return builder.toString();
    }

    @Override
    public String getErrorMessage(Set<String> values) {
        // A missing value counts as the empty string, so an empty set is judged as length zero;
        // more than one element makes getOnlyElement throw IllegalArgumentException.
        String value = Strings.nullToEmpty(Iterables.getOnlyElement(values, null));
        // Minimum is checked before maximum. With minimum 5 and maximum 2000, an empty set returns
        // "Minimum 5 characters required", while a 300-character value returns null.
        if (value.length() < minimumLength) {
            return "Minimum " + minimumLength +" characters required";
        }
        if (value.length() > maximumLength) {
            return "Maximum " + maximumLength +" characters allowed";
        }

        return null;
    }
}
