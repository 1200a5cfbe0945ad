package com.welvitro.scm.impl.surround;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Finds the date in a line of sscm output, written as month/day/year and a time such as
 * "3/15/2011 2:41 PM" or "3/15/2011 14:41:05"; the text before it is the prefix.
 */
public class SurroundLineParser {
	private static final Pattern PATTERN_DATE = Pattern
			.compile("(\\d{1,2})/(\\d{1,2})/(\\d{4})\\s+(\\d{1,2}):(\\d{2})(?::(\\d{2}))?(?:\\s*([AaPp][Mm]))?");
	private final String line;
	private String prefix;

	public SurroundLineParser(String line) {
		this.line = line;
		this.prefix = line;
	}

	/**
	 * The first date in the line, or null; the prefix becomes the text before it.
	 */
	public Date parseDate() {
		Matcher m = PATTERN_DATE.matcher(line);
		if (!m.find()) {
			return null;
		}
		String time = m.group(1) + "/" + m.group(2) + "/" + m.group(3) + " " + m.group(4) + ":" + m.group(5) + ":"
				+ (m.group(6) == null ? "00" : m.group(6));
		try {
			Date date;
			if (m.group(7) == null) {
				date = new SimpleDateFormat("M/d/yyyy H:mm:ss", Locale.US).parse(time);
			} else {
				date = new SimpleDateFormat("M/d/yyyy h:mm:ss a", Locale.US).parse(time + " " + m.group(7).toUpperCase());
			}
			prefix = line.substring(0, m.start());
			return date;
		} catch (ParseException e) {
			return null;
		}
	}

	public String getPrefix() {
		return prefix;
	}
}
