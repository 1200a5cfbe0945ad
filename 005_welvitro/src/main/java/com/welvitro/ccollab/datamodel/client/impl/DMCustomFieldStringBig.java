/*
 * Models a large-text custom field. It has a default text and inclusive minimum and maximum
 * lengths read from a metadata description, but no pattern check. getErrorMessage measures the
 * first submitted value against the two bounds, and its messages leave out the field title.
 * getValues always returns a one-element set holding the stored string, or "" when there is none.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.ccollab.datamodel.MetaDataObject;
import com.welvitro.ccollab.datamodel.User;
import com.welvitro.ccollab.datamodel.client.ICustomFieldStringBig;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ReflectionToStringBuilder2;
import com.welvitro.util.SmartBearUtils;

import java.util.Collections;
import java.util.Set;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.ToStringStyle;

@Convertible
public class DMCustomFieldStringBig extends DMCustomField implements ICustomFieldStringBig {
	private static final DMCustomFieldType TYPE = DMCustomFieldType.STRINGBIG;
	@Convert
	private final String defaultValue;
	@Convert
	private final int minimumLength;
	@Convert
	private final int maximumLength;

	/**
	 * Sets every field to null or zero, so both length bounds are 0 on an instance whose fields
	 * are still at these values.
	 */
	private DMCustomFieldStringBig() {
		this.defaultValue = null;
		this.maximumLength = 0;
		this.minimumLength = 0;
	}

	public DMCustomFieldStringBig(MetaDataDescription mdd) throws IllegalArgumentException {
		super(mdd, TYPE);
		// The default is read under the field's title from a metadata object built from this
		// single description.
		MetaDataObject defaultMetaData = MetaDataObject.createFromFields(mdd.getEngine(), Collections.singletonList(mdd), null);
		defaultValue = defaultMetaData.getObjectAsString(mdd.getTitle());
		minimumLength = mdd.getMinimum();
		maximumLength = mdd.getMaximum();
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
	public String getErrorMessage(Set<String> values) {
		// A null first value is measured as "" with length 0. For example, with minimum 0 and
		// maximum 10, "" passes and an 11-character value fails.
		String value = StringUtils.defaultString(SmartBearUtils.getFirstObject(values));
		// The minimum is checked before the maximum, so only one message is returned even if both
		// bounds are broken.
		if (value.length() < minimumLength) {
			return "Minimum " + minimumLength + " characters required";
		}
		if (value.length() > maximumLength) {
			return "Maximum " + maximumLength + " characters allowed";
		}
		return null;
	}

	@Override
	public Set<String> getValues(MetaDataObject metaData, User user) {
		// A null user reads the value that is not tied to a user. A missing string becomes ""
		// instead of an empty set.
		return Collections.singleton(StringUtils.defaultString(user == null ? metaData.getString(getTitle()) : metaData.getString(user, getTitle())));
	}

	@Override
	public String toString() {
		return new ReflectionToStringBuilder2(this, ToStringStyle.MULTI_LINE_STYLE).toString();
	}

}
