/*
 * Collects everything printed through the IWriter calls in one in-memory StringBuilder that
 * toString returns, ending println lines with the platform line.separator value.
 */
package com.welvitro.io;

import java.io.IOException;

public class StringBuilderWriter implements IWriter {
	final StringBuilder builder = new StringBuilder();
	final String lineSeparator = System.getProperty("line.separator");

	@Override
	public IWriter print(String text) throws IOException {
		builder.append(text);
		return this;
	}

	@Override
	public IWriter println(String text) throws IOException {
		builder.append(text);
		println();
		return this;
	}

	@Override
	public IWriter println() throws IOException {
		builder.append(lineSeparator);
		return this;
	}

	@Override
	public IWriter print(String text, int offset, int length) throws IOException {
		// StringBuilder.append takes an end index, so offset 2 and length 3 append characters 2
		// through 4.
		builder.append(text, offset, offset + length);
		return this;
	}

	@Override
	public String toString() {
		return builder.toString();
	}
}
