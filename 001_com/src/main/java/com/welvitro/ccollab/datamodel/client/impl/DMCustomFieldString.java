/*
 * Free-text custom field: it holds a default value, length bounds and an optional regex, and
 * validates a single entered value against them, returning the first rule that fails as a message,
 * or null.
 */
package com.welvitro.ccollab.datamodel.client.impl;

import com.google.common.base.Strings;
import com.google.common.collect.Iterables;
import com.google.gwt.user.client.rpc.IsSerializable;
import com.welvitro.ccollab.datamodel.client.ICustomFieldString;
import com.welvitro.convert.Convert;
import com.welvitro.convert.Convertible;
import com.welvitro.util.ToStringBuilder;

import java.util.Set;
import java.util.regex.Pattern;

@Convertible
public class DMCustomFieldString extends DMCustomField implements ICustomFieldString, IsSerializable
{
	static final DMCustomFieldType TYPE = DMCustomFieldType.STRING;
	
	@Convert
	private String defaultValue;
	@Convert
	private int minimumLength;
	@Convert
	private int maximumLength;
	/**
	 * Optional; when null, no pattern check is made.
	 */
	@Convert
	private Pattern validator;

	public DMCustomFieldString(
			com.welvitro.ccollab.datamodel.client.impl.DMCustomField.InitData superInitData,
			String defaultValue, int minimumLength, int maximumLength, Pattern validator)
	{
		super(superInitData);
		this.defaultValue = defaultValue;
		this.minimumLength = minimumLength;
		this.maximumLength = maximumLength;
		this.validator = validator;
	}

	@SuppressWarnings("unused")
	private DMCustomFieldString()
	{
	}

	@Override
	public String getDefaultValue()
	{
		return defaultValue;
	}

	@Override
	public int getMaximumLength()
	{
		return maximumLength;
	}

	@Override
	public int getMinimumLength()
	{
		return minimumLength;
	}

	@Override
	public Pattern getValidator()
	{
		return validator;
	}
	
	@Override
	public String getErrorMessage(Set<String> values, boolean isPhaseMandatory, boolean shouldCheckRequired)
	{
		// A missing value or an empty set is treated as the empty string; more than one value
		// makes getOnlyElement throw IllegalArgumentException.
		final String value = Strings.nullToEmpty(Iterables.getOnlyElement(values, null));

		// Only the phase flag turns an empty value into an error here; the shouldCheckRequired and
		// isRequired flags are not consulted by this method.
		if (isPhaseMandatory && Strings.isNullOrEmpty(value))
		{
				return "A value is required for this phase";
		}
		// An empty value that is not phase-mandatory can still fail here when minimumLength is
		// above zero.
		if (value.length() < minimumLength)
		{
			return "Minimum " + minimumLength + " characters required";
		}
		// Checks run in order and the first failure wins. Example: min 3, max 10, value "ab"
		// returns "Minimum 3 characters required" without checking the pattern.
		if (value.length() > maximumLength)
		{
			return "Maximum " + maximumLength + " characters allowed";
		}
		// matches() needs the whole value to fit the pattern, not just a part of it.
		if (validator != null && !validator.matcher(value).matches())
		{
			return "Must match pattern '" + validator.toString() + "'";
		}

		return null;
	}
	
	@Override
	public <T> T accept(ICustomFieldVisitor<T> visitor)
	{
		return visitor.visit(this);
	}
	
	@Override
	public String toString()
	{
		final ToStringBuilder builder = new ToStringBuilder(this);
		builder.append("super()", super.toString());
		builder.append("defaultValue", defaultValue);
		builder.append("minimumLength", minimumLength);
		builder.append("maximumLength", maximumLength);
		builder.append("validator", validator);
		return builder.toString();
	}
}
