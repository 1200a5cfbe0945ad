/*
 * Carries a compiled Pattern as an immutable two-entry map of its source text and flag bits, and
 * compiles a new Pattern from such a map.
 */
package com.welvitro.ccollab.datamodel.convert.impl;

import com.google.common.collect.ImmutableMap;
import com.welvitro.convert.ConverterHandler;

import java.util.Map;
import java.util.regex.Pattern;

/**
 * Converts java.util.Pattern instances to and from a map holding
 * the regular expression and its flags.
 */
public class PatternConverter implements ConverterHandler<Object> {

	private static final String REGEX = "regex";
	private static final String FLAGS = "flags";

	public boolean canConvert(Class<?> klass) {
		return Pattern.class.equals(klass);
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public Object convert(Object convertible) {
		Pattern pattern = (Pattern)convertible;
		// For example, Pattern.compile("a+", Pattern.CASE_INSENSITIVE) becomes {regex: "a+",
		// flags: 2}.
		return ImmutableMap.of(REGEX, pattern.pattern(), FLAGS, pattern.flags());
	}

	@SuppressWarnings({ "unchecked", "rawtypes" })
	public <OT> OT deconvert(Class<OT> originalType, Object value, int sourceVersion) {
		assert Pattern.class.equals(originalType);
		Map<String, ?> map = (Map)value;
		// The flags entry must be an Integer; a missing entry yields null, which fails when
		// unboxed for Pattern.compile.
		return (OT)Pattern.compile((String)map.get(REGEX), (Integer)map.get(FLAGS));
	}

}
