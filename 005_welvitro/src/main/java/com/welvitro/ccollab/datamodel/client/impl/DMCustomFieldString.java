/*
 * Models a free-text custom field whose rules come from a metadata description: a default text, a
 * minimum and maximum length, and an optional regular expression that is compiled once in the
 * constructor. getErrorMessage checks the first submitted value against these rules in a fixed
 * order and returns the first failure message, or null when every rule passes. getValues reads the
 * field's string from a metadata object, per user when a user is given.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.SmartBearUtils;

import java.util.Collections;
import java.util.Set;
import java.util.regex.Pattern;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMCustomFieldString extends DMCustomField implements ICustomFieldString {
	private static final DMCustomFieldType TYPE = DMCustomFieldType.STRING;

	@Convert
	private final String defaultValue;
	@Convert
	private final int minimumLength;
	@Convert
	private final int maximumLength;
	@Convert
	private final Pattern validator;

	public DMCustomFieldString(MetaDataDescription mdd) throws IllegalArgumentException {
		super(mdd, TYPE);
		// The default is read from a metadata object built from this single description, under the
		// field's title.
		MetaDataObject defaultMetaData = MetaDataObject.createFromFields(mdd.getEngine(), Collections.singletonList(mdd), null);
		defaultValue = defaultMetaData.getObjectAsString(mdd.getTitle());
		minimumLength = mdd.getMinimum();
		maximumLength = mdd.getMaximum();
		// Blank validator text means there is no pattern. Otherwise a malformed expression makes
		// Pattern.compile throw PatternSyntaxException, and construction fails.
		validator = StringUtils.isBlank(mdd.getValidatorText()) ? null : Pattern.compile(mdd.getValidatorText());
	}

	private DMCustomFieldString() {
		this.defaultValue = null;
		this.minimumLength = 0;
		this.maximumLength = 0;
		this.validator = null;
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
	public Pattern getValidator() {
		return validator;
	}

	@Override
	public String getErrorMessage(Set<String> values) {
		// A null first value becomes "", so an absent value is measured as length 0 and fails any
		// positive minimum.
		String value = StringUtils.defaultString(SmartBearUtils.getFirstObject(values));
		// Checks run in this order: minimum length, then maximum length, then pattern. Both bounds
		// are inclusive. For example, with minimum 2, maximum 5 and value "abcdef", the maximum
		// message is returned even if the pattern would also fail.
		if (value.length() < minimumLength) {
			return "Minimum " + minimumLength + " characters required for '" + getTitle() + "'";
		}
		if (value.length() > maximumLength) {
			return "Maximum " + maximumLength + " characters allowed for '" + getTitle() + "'";
		}
		// matches() requires the whole value to match the pattern, not just part of it.
		if (validator != null && !validator.matcher(value).matches()) {
			return "Must match pattern '" + validator.toString() + "' for '" + getTitle() + "'";
		}
		return null;
	}

	@Override
	public Set<String> getValues(MetaDataObject metaData, User user) {
		// Always returns exactly one element, because a missing string becomes "", so this field
		// never gives an empty set.
		return Collections.singleton(StringUtils.defaultString(user == null ? metaData.getString(getTitle()) : metaData.getString(user, getTitle())));
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}


}
