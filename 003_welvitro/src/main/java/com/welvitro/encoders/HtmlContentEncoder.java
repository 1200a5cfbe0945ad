/*
 * Encodes plain text as HTML through one shared, stateless instance, with Commons Lang's
 * escapeHtml doing the escaping.
 */
package com.welvitro.encoders;

import com.welvitro.text.ContentEncoder;

import org.apache.commons.lang.StringEscapeUtils;

/**
 * Encodes plain text as HTML text.
 */
public final class HtmlContentEncoder implements ContentEncoder {
	public static final HtmlContentEncoder INSTANCE = new HtmlContentEncoder();

	private HtmlContentEncoder() {
	}

	@Override
	public String encode(String content) {
		return StringEscapeUtils.escapeHtml(content);
	}
}
