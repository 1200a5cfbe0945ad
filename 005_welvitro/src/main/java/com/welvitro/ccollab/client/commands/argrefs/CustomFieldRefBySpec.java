/*
 * Parses a "key=value" argument into a custom field reference and turns its raw value into the
 * value set for a field type. Multi-selection values are split one per line, and every other type
 * gets the raw text unchanged. Equality and hashing both use the key and the raw value together.
 */
package com.welvitro.ccollab.client.commands.argrefs;

import com.welvitro.ccollab.datamodel.MetaDataDescription;
import com.welvitro.util.Strings;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.apache.commons.beanutils.ConversionException;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

public class CustomFieldRefBySpec implements ICustomFieldRef {
	/**
	 * The pattern must match the whole spec. The key is everything before the first '=' and has at
	 * least one character; the value is the rest, which may hold more '=' signs, newlines or
	 * nothing. So "a=b=c" gives key "a" and value "b=c", while "=x" and "abc" are rejected.
	 */
	public static CustomFieldRefBySpec create(String spec) throws ConversionException {
		final Matcher matcher = CUSTOM_FIELD_SPEC.matcher(spec);
		if (!matcher.matches()) {
			throw new ConversionException("Could not parse Custom Field.  Expected 'key=value'");
		}
		return new CustomFieldRefBySpec(matcher.group(1), matcher.group(2));
	}

	public CustomFieldRefBySpec(String key, String rawValue) {
		this.key = key;
		this.rawValue = rawValue;
	}

	public String getTitle() {
		return key;
	}

	public Set<String> getValues(MetaDataDescription.Type type) {
		// Blank lines are dropped and each kept line is trimmed, and the set collapses duplicates,
		// so the lines "x" and " x " yield just {"x"}.
		if (type == MetaDataDescription.Type.MULTI_SELECTION) {
			Set<String> values = new HashSet<String>();
			for (String value : Strings.breakIntoLines(rawValue)) {
				if (StringUtils.isNotBlank(value)) {
					values.add(value.trim());
				}
			}
			return values;
		}
		return Collections.singleton(rawValue);
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CustomFieldRefBySpec &&
				new EqualsBuilder().
					append(key, ((CustomFieldRefBySpec)obj).key).
					append(rawValue, ((CustomFieldRefBySpec)obj).rawValue).
					isEquals();
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder().
				append(key).
				append(rawValue).
				toHashCode();
	}

	private String key;
	private String rawValue;
	private static final Pattern CUSTOM_FIELD_SPEC = Pattern.compile("([^=]+)=(.*)", Pattern.DOTALL);
}
