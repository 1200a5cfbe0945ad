package com.welvitro.text;

/**
 * Encodes plain text for an output format, such as HTML.
 */
public interface ContentEncoder {
	String encode(String content);
}
