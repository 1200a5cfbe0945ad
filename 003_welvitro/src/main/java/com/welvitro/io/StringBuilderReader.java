/*
 * Copies a StringBuilder's characters into caller buffers, keeping its read position between
 * calls.
 */
package com.welvitro.io;

import java.io.Reader;

/**
 * Reads the text of a StringBuilder without copying it.
 */
public class StringBuilderReader extends Reader {
	private final StringBuilder text;
	private int pos = 0;

	public StringBuilderReader(StringBuilder text) {
		this.text = text;
	}

	@Override
	public int read(char[] buffer, int offset, int length) {
		// The length is checked on every call, so text appended to the builder later is still
		// read.
		if (pos >= text.length()) {
			return -1;
		}
		int count = Math.min(length, text.length() - pos);
		text.getChars(pos, pos + count, buffer, offset);
		pos += count;
		return count;
	}

	@Override
	public void close() {
	}
}
