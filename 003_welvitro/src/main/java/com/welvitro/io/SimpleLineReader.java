package com.welvitro.io;

import com.welvitro.streams.ITypedInputStream;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.Reader;

/**
 * The lines of a reader, without their terminators; null at the end.
 */
public class SimpleLineReader implements ITypedInputStream<String> {
	private final BufferedReader reader;
	private final boolean closeAtEnd;
	private final boolean trim;
	private boolean atEnd = false;

	public SimpleLineReader(Reader reader) {
		this(reader, true, false);
	}

	/**
	 * @param closeAtEnd close the reader once its last line was read
	 * @param trim remove white space from the end of each line
	 */
	public SimpleLineReader(Reader reader, boolean closeAtEnd, boolean trim) {
		this.reader = reader instanceof BufferedReader ? (BufferedReader) reader : new BufferedReader(reader);
		this.closeAtEnd = closeAtEnd;
		this.trim = trim;
	}

	@Override
	public String read() throws IOException {
		if (atEnd) {
			return null;
		}
		String line = reader.readLine();
		if (line == null) {
			atEnd = true;
			if (closeAtEnd) {
				reader.close();
			}
			return null;
		}
		return trim ? line.stripTrailing() : line;
	}

	@Override
	public void close() throws IOException {
		reader.close();
	}
}
