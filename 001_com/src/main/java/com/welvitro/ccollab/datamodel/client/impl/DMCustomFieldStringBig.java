/*
 * Long-text custom field with a default value and length bounds; it validates one entered value by
 * the phase rule, then the minimum length, then the maximum length, and returns the first failing
 * message or null.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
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

    public DMCustomFieldStringBig(
            com.welvitro.ccollab.datamodel.client.impl.DMCustomField.InitData superInitData,
            String defaultValue, int minimumLength, int maximumLength) {
        super(superInitData);
        this.defaultValue = defaultValue;
        this.minimumLength = minimumLength;
        this.maximumLength = maximumLength;
    }

    @SuppressWarnings("unused")
    private DMCustomFieldStringBig() {
    }

    @Override
    public String getDefaultValue() {
        return defaultValue;
    }

    @Override
    public int getMaximumLength() {
        return maximumLength;
    }

    @Override
    public int getMinimumLength() {
        return minimumLength;
    }

    @Override
    public String getErrorMessage(Set<String> values, boolean isPhaseMandatory, boolean shouldCheckRequired) {
        // A missing value counts as the empty string; a set with more than one value makes
        // getOnlyElement throw IllegalArgumentException.
        final String value = Strings.nullToEmpty(Iterables.getOnlyElement(values, null));

        // Emptiness is an error here only for a phase-mandatory field; isRequired is not checked.
        if (isPhaseMandatory && Strings.isNullOrEmpty(value)) {
            return "A value is required for this phase";
        }
        // Length is counted in Java chars, so an empty value fails whenever minimumLength is
        // positive.
        if (value.length() < minimumLength) {
            return "Minimum " + minimumLength + " characters required";
        }
        // Example: max 5 and value "abcdef" gives "Maximum 5 characters allowed".
        if (value.length() > maximumLength) {
            return "Maximum " + maximumLength + " characters allowed";
        }

        return null;
    }

    @Override
    public <T> T accept(ICustomFieldVisitor<T> visitor) {
        return visitor.visit(this);
    }

    @Override
    public String toString() {
        final ToStringBuilder builder = new ToStringBuilder(this);
        builder.append("super()", super.toString());
        builder.append("defaultValue", defaultValue);
        builder.append("minimumLength", minimumLength);
        builder.append("maximumLength", maximumLength);
        return builder.toString();
    }
}
