/*
 * Converts each cell value from seconds to milliseconds and hands it to DataColumnAge, so the
 * text, XML and HTML renderings all go through the parent's own formatting.
 */
package com.welvitro.html.table;

import com.welvitro.ccollab.datamodel.Engine;
import com.welvitro.html.Browser;
import com.welvitro.text.AbstractTextDecorator;

import java.util.Properties;

/**
 * A column of lengths of time given in seconds.
 */
public class DataColumnAgeSeconds extends DataColumnAge {
	public DataColumnAgeSeconds(String title) {
		super(title);
	}

	/**
	 * Null passes through unchanged. Any Number is first truncated to a long and then scaled: 2.7
	 * seconds becomes 2, then 2000. A value that is not a Number throws ClassCastException.
	 */
	private static Object toMillis(Object seconds) {
		return seconds == null ? null : Long.valueOf(((Number) seconds).longValue() * 1000L);
	}

	@Override
	public String getContent(Object data) {
		return super.getContent(toMillis(data));
	}

	@Override
	public String getXmlContent(Object data, Properties attributes) {
		return super.getXmlContent(toMillis(data), attributes);
	}

	@Override
	public String getHtmlContent(Engine engine, Object data, AbstractTextDecorator decorator, Browser browser) {
		return super.getHtmlContent(engine, toMillis(data), decorator, browser);
	}
}
