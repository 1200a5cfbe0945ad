/*
 * Stores a compiled regular expression as a map holding its source text under "regex" and its flag
 * bits under "flags", and recompiles the pattern from such a map.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.google.common.collect.ImmutableMap;
import com.welvitro.convert.ConverterHandler;

import java.util.Map;
import java.util.regex.Pattern;

public class PatternConverter implements ConverterHandler<Object>
{
	private static final String REGEX = "regex";
	private static final String FLAGS = "flags";

	public boolean canConvert(final Class<?> klass)
	{
		return Pattern.class.equals(klass);
	}

	public Object convert(final Object convertible)
	{
		Pattern p = (Pattern)convertible;
		// The flags are kept as an int bit mask; for example, CASE_INSENSITIVE|MULTILINE is 2|8 =
		// 10, which is passed straight back to Pattern.compile.
		return ImmutableMap.of(REGEX, p.pattern(), FLAGS, p.flags());
	}

	public <OT> OT deconvert(final Class<OT> typeClass, final Object object, final int sourceVersion)
	{
		assert(Pattern.class.equals(typeClass));
		Map<String,?> m = (Map<String,?>)object;
		return (OT)Pattern.compile((String)m.get(REGEX), (Integer)m.get(FLAGS));
	}

	
}
