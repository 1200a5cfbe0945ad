/*
 * Free-text custom field limited by a minimum length, a maximum length and an optional regular
 * expression. getErrorMessage checks one value against these limits and returns the first failure
 * message, or null when the value passes.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomField;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.Set;
import java.util.regex.Pattern;

@Convertible
public class DMCustomFieldString extends DMCustomField implements ICustomFieldString, IsSerializable {
    static final DMCustomFieldType TYPE = DMCustomFieldType.STRING;

    @Convert
    private String defaultValue;
    @Convert
    private int minimumLength;
    @Convert
    private int maximumLength;
    /**
     * May be null, in which case the pattern check is skipped.
     */
    @Convert
    private Pattern validator;

    public DMCustomFieldString(InitData superInitData, String defaultValue, int minimumLength, int maximumLength, Pattern validator) {
        super(superInitData);
        this.defaultValue = defaultValue;
        this.minimumLength = minimumLength;
        this.maximumLength = maximumLength;
        this.validator = validator;
    }

    private DMCustomFieldString() {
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

    public Pattern getValidator() {
        return validator;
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
        builder.append("validator", validator);
        return builder.toString();
    }

    @Override
    public String getErrorMessage(Set<String> values) {
        // A missing value counts as the empty string, so an empty set is judged as length zero;
        // more than one element makes getOnlyElement throw IllegalArgumentException.
        String value = Strings.nullToEmpty(Iterables.getOnlyElement(values, null));
        // Checks run in order (minimum, maximum, pattern) and the first failure wins. With minimum
        // 3 and maximum 10, "ab" returns "Minimum 3 characters required", while "abcd" passes the
        // length checks and goes on to the pattern.
        if (value.length() < minimumLength) {
            return "Minimum " + minimumLength +" characters required";
        }
        if (value.length() > maximumLength) {
            return "Maximum " + maximumLength +" characters allowed";
        }
        // matches() needs the whole value to fit the pattern, not just a part of it.
        if (validator != null && !validator.matcher(value).matches()) {
            return "Must match pattern '" + validator.toString() + "'";
        }

        return null;
    }
}
