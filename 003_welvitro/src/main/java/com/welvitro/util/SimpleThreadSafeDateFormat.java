package com.welvitro.util;

import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * A SimpleDateFormat pattern that many threads may use at once: each thread gets its own format.
 */
public class SimpleThreadSafeDateFormat {
	private final ThreadLocal<SimpleDateFormat> format;

	public SimpleThreadSafeDateFormat(final String pattern) {
		format = new ThreadLocal<SimpleDateFormat>() {
			@Override
			protected SimpleDateFormat initialValue() {
				return new SimpleDateFormat(pattern);
			}
		};
	}

	public String format(Date date) {
		return format.get().format(date);
	}
}
