package com.welvitro.util;

import java.util.Locale;

/**
 * Number parsing that falls back to a default instead of throwing.
 */
public final class NumberUtils {
	private NumberUtils() {
	}

	/**
	 * The integer the trimmed text holds, or defaultValue when it is null or no integer.
	 */
	public static int parseInteger(String text, int defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Integer.parseInt(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	public static long parseLong(String text, long defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		try {
			return Long.parseLong(text.trim());
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * A number as a long, or the parsed text of any other value; defaultValue when that fails.
	 */
	public static long convertLong(Object value, long defaultValue) {
		if (value instanceof Number) {
			return ((Number) value).longValue();
		}
		return value == null ? defaultValue : parseLong(value.toString(), defaultValue);
	}

	/**
	 * As {@link #parseLong(String, long)}, with an optional size suffix: "k", "m" or "g" (or "kb",
	 * "mb", "gb", any case) multiply by 1024, 1024^2 or 1024^3. "50m" gives 52428800.
	 */
	public static long parseLongSpecial(String text, long defaultValue) {
		if (text == null) {
			return defaultValue;
		}
		String s = text.trim().toLowerCase(Locale.ENGLISH);
		if (s.endsWith("b") && s.length() > 1 && Character.isLetter(s.charAt(s.length() - 2))) {
			s = s.substring(0, s.length() - 1);
		}
		long multiplier = 1;
		if (s.endsWith("k")) {
			multiplier = 1024L;
		} else if (s.endsWith("m")) {
			multiplier = 1024L * 1024L;
		} else if (s.endsWith("g")) {
			multiplier = 1024L * 1024L * 1024L;
		}
		if (multiplier != 1) {
			s = s.substring(0, s.length() - 1).trim();
		}
		try {
			return Long.parseLong(s) * multiplier;
		} catch (NumberFormatException e) {
			return defaultValue;
		}
	}

	/**
	 * The number of decimal digits of the value, without a sign: 0 has one digit.
	 */
	public static int getNumDigits(long value) {
		return Long.toString(Math.abs(value)).length();
	}
}
