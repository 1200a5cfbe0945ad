package com.welvitro.io;

import com.welvitro.streams.ITypedInputStream;

import java.io.IOException;
import java.io.Reader;

/**
 * Implements {@link ITypedInputStream} to read a stream of lines that contain the same line
 * endings as the actual input. Thus {@code \n} are treated exactly like {@code \r\n} and returned as
 * type {@code String}.
 */
public class SmartEndingsLineReader implements ITypedInputStream<String> {
	/**
	 * Set from the first line ending found. In later lines, a different ending stays part of the
	 * line content.
	 */
	private static final int DEFAULT_BUFFER_SIZE = 4096;
	private Reader innerReader;
	private char[] buffer = null;
	/**
	 * Unread data is buffer[startIdx, invalidIdx). The rest of the array is free space for the
	 * next read.
	 */
	private int startIdx = 0;
	private int invalidIdx = 0;
	private LineEnding type = null;

	/**
	 * Create a new instance which will read from {@code reader}. The {@code reader} should be in
	 * {@code ready} state when passed to this constructor.
	 * 
	 * @param reader
	 *            an input reader.
	 */
	public SmartEndingsLineReader(Reader reader) {
		this(reader, DEFAULT_BUFFER_SIZE);
	}

	/**
	 * Create a new instance which will read from {@code reader} with a buffering capacity of {@code bufferSize}. The
	 * {@code reader} should be in {@code ready} state when passed to this constructor.
	 * 
	 * @param reader
	 *            an input reader.
	 * @param bufferSize
	 *            the initial buffering capacity in characters.
	 */
	public SmartEndingsLineReader(Reader reader, int bufferSize) {
		innerReader = reader;
		buffer = new char[bufferSize];
	}

	/**
	 * Closes the inner reader and cleans up the read buffer. The instance cannot be used after calling this method in
	 * any way.
	 */
	@Override
	public void close() throws IOException {
		// Later calls fail with NullPointerException on the cleared buffer.
		buffer = null;
		innerReader.close();
	}

	/**
	 * Performs a single read action of one line and returns the result as a {@code String}.
	 * 
	 * @return a {@code String} containing line contents or {@code null} if the end of stream has been reached.
	 * @throws IOException
	 *             if any read error occurs.
	 */
	@Override
	public String read() throws IOException {
		if (type == null) {
			determineLineEndingType();
		}
		// load buffer
		fillBuffer();

		int idx = startIdx;
		boolean haveCR = false;

		while (true) {
			// make room when the buffer is full
			if (idx == buffer.length) {
				// Expanding before filling guarantees that fillBuffer has room to read into.
				expandBuffer();
			}
			// read more data when all buffered data has been scanned
			if (idx == invalidIdx) {
				fillBuffer();
			}
			// if there is no more data in buffer - return
			if (idx == invalidIdx) {
				// A final line without an ending is returned as is. No remaining data gives null.
				if (idx == startIdx) {
					return null;
				}
				String result = new String(buffer, startIdx, idx - startIdx);
				startIdx = idx;
				return result;
			}
			// we have some data - check for line ending
			if (buffer[idx] == '\r') {
				if (type == LineEnding.LINE_ENDING_CR) {
					// CR-only file
					String result = new String(buffer, startIdx, idx - startIdx + 1);
					startIdx = idx + 1;
					return result;
				} else if (type == LineEnding.LINE_ENDING_CRLF) {
					haveCR = true;
					idx++;
					// Skipping the reset below keeps haveCR set, so "a\r\r\n" still ends at the
					// \n.
					continue; // read as many as possible
				}
			} else if (buffer[idx] == '\n') {
				if (type == LineEnding.LINE_ENDING_LF) {
					// LF-only file
					String result = new String(buffer, startIdx, idx - startIdx + 1);
					startIdx = idx + 1;
					return result;
				} else if (type == LineEnding.LINE_ENDING_CRLF) {
					if (haveCR) {
						// CRLF file
						String result = new String(buffer, startIdx, idx - startIdx + 1);
						startIdx = idx + 1;
						return result;
					}
				}
			}
			// Any char that did not end the line cancels a pending CR.
			haveCR = false;
			idx++;
		}
	}

	/**
	 * Returns the current line ending type as determined from input data.
	 * 
	 * @return the line ending type.
	 * @throws IOException
	 *             if any read error occurs.
	 */
	public LineEnding getLineEndingType() throws IOException {
		// May read from the stream. Stays null while no CR or LF has been found.
		if (type == null) {
			determineLineEndingType();
		}
		return type;
	}

	/**
	 * Compacts read buffer - moves any data to the beginning of the buffer leaving enough space for additional reads.
	 */
	void compactBuffer() {
		if (startIdx > 0) {
			// For example, startIdx 10 and invalidIdx 15 copy 5 chars to index 0, and invalidIdx
			// becomes 5.
			System.arraycopy(buffer, startIdx, buffer, 0, invalidIdx - startIdx);
			invalidIdx -= startIdx;
			startIdx = 0;
		}
	}

	/**
	 * Fills buffer with data from reader.
	 * 
	 * @throws IOException
	 *             if any read error occurs.
	 */
	void fillBuffer() throws IOException {
		compactBuffer();
		int bytesRead = innerReader.read(buffer, invalidIdx, buffer.length - invalidIdx);
		// End of stream returns -1, which must not shrink invalidIdx.
		if (bytesRead > 0) {
			invalidIdx += bytesRead;
		}
	}

	/**
	 * Expands read buffer - replaces buffer with a new one of twice the capacity.
	 */
	void expandBuffer() {
		// Doubles and compacts in one copy, for example 4096 to 8192 with unread data moved to
		// index 0.
		char[] biggerBuffer = new char[buffer.length * 2];
		System.arraycopy(buffer, startIdx, biggerBuffer, 0, invalidIdx - startIdx);
		invalidIdx -= startIdx;
		startIdx = 0;
		buffer = biggerBuffer;
	}

	/**
	 * Reads input data up to the first line ending and determines its line ending type.
	 * 
	 * @throws IOException
	 *             if any read error occurs.
	 */
	void determineLineEndingType() throws IOException {
		// fill buffer
		fillBuffer();

		int idx = startIdx;
		// If no CR or LF is found, type stays null and the next call scans again.
		while (idx < invalidIdx) {
			switch (buffer[idx]) {
			case '\n':
				type = LineEnding.LINE_ENDING_LF;
				return;
			case '\r':
				// check if we have at least one more char
				if (idx == invalidIdx - 1) {
					// fill the buffer
					expandBuffer();
					// The expansion just made leaves room for the char after the CR.
					fillBuffer();
					// if we have not read any more chars then this must be the CR-only file
					if (idx == invalidIdx - 1) {
						type = LineEnding.LINE_ENDING_CR;
						return;
					}
				}
				// check if next char is LF
				if (buffer[idx + 1] == '\n') {
					type = LineEnding.LINE_ENDING_CRLF;
					return;
				} else {
					type = LineEnding.LINE_ENDING_CR;
					return;
				}
			default:
				// read more data if it doesn't fit in buffer
				if (idx == buffer.length - 1) {
					expandBuffer();
					fillBuffer();
				}
				idx++;
			}
		}
	}
}
