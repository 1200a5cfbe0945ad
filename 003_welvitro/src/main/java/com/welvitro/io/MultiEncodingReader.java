package com.welvitro.io;

import java.io.IOException;
import java.io.InputStream;
import java.io.Reader;
import java.io.StringReader;
import java.nio.ByteBuffer;
import java.nio.charset.CharacterCodingException;
import java.nio.charset.Charset;
import java.nio.charset.CodingErrorAction;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.io.IOUtils;

/**
 * Reads text whose encoding is not known: a byte order mark names it; else the bytes are read as
 * UTF-8 when they are valid UTF-8, and as windows-1252 when not. The mark is not part of the text.
 */
public class MultiEncodingReader extends Reader {
	private static final Charset FALLBACK = Charset.forName("windows-1252");

	private final InputStream input;
	private Reader decoded;

	public MultiEncodingReader(InputStream input) {
		this.input = input;
	}

	@Override
	public int read(char[] buffer, int offset, int length) throws IOException {
		if (decoded == null) {
			// The whole stream is needed to know whether it is valid UTF-8.
			decoded = new StringReader(decode(IOUtils.toByteArray(input)));
		}
		return decoded.read(buffer, offset, length);
	}

	@Override
	public void close() throws IOException {
		input.close();
	}

	/**
	 * The text of the bytes, decoded as the class describes.
	 */
	public static String decode(byte[] bytes) {
		if (startsWith(bytes, 0xEF, 0xBB, 0xBF)) {
			return new String(bytes, 3, bytes.length - 3, StandardCharsets.UTF_8);
		} else if (startsWith(bytes, 0xFE, 0xFF)) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16BE);
		} else if (startsWith(bytes, 0xFF, 0xFE)) {
			return new String(bytes, 2, bytes.length - 2, StandardCharsets.UTF_16LE);
		}
		try {
			return StandardCharsets.UTF_8.newDecoder().onMalformedInput(CodingErrorAction.REPORT)
					.onUnmappableCharacter(CodingErrorAction.REPORT).decode(ByteBuffer.wrap(bytes)).toString();
		} catch (CharacterCodingException e) {
			return new String(bytes, FALLBACK);
		}
	}

	private static boolean startsWith(byte[] bytes, int... prefix) {
		if (bytes.length < prefix.length) {
			return false;
		}
		for (int k = 0; k < prefix.length; k++) {
			if ((bytes[k] & 0xFF) != prefix[k]) {
				return false;
			}
		}
		return true;
	}

	public static String convertToString(byte[] bytes) {
		return bytes == null ? null : decode(bytes);
	}

	/**
	 * The text of the stream, which is closed; with stripEol, one line terminator at its end is
	 * removed.
	 */
	public static String convertToString(InputStream stream, boolean stripEol) throws IOException {
		String text;
		try {
			text = decode(IOUtils.toByteArray(stream));
		} finally {
			stream.close();
		}
		if (stripEol) {
			if (text.endsWith("\r\n")) {
				text = text.substring(0, text.length() - 2);
			} else if (text.endsWith("\n") || text.endsWith("\r")) {
				text = text.substring(0, text.length() - 1);
			}
		}
		return text;
	}

	/**
	 * The lines of the text, without terminators ("\r\n", "\n" or "\r"); a terminator at the very
	 * end starts no further line.
	 */
	public static String[] convertToLinesForDiff(byte[] bytes) {
		List<String> lines = splitLines(decode(bytes), false);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * As {@link #convertToLinesForDiff(byte[])}, read from the stream, closed when closeStream.
	 */
	public static String[] convertToLinesForDiff(InputStream stream, boolean closeStream) throws IOException {
		List<String> lines = splitLines(decode(readAll(stream, closeStream)), false);
		return lines.toArray(new String[lines.size()]);
	}

	/**
	 * The lines of the text, each with its own terminator (the last one may have none).
	 */
	public static String[] convertToLinesWithEndings(InputStream stream, boolean closeStream) throws IOException {
		List<String> lines = splitLines(decode(readAll(stream, closeStream)), true);
		return lines.toArray(new String[lines.size()]);
	}

	private static byte[] readAll(InputStream stream, boolean closeStream) throws IOException {
		try {
			return IOUtils.toByteArray(stream);
		} finally {
			if (closeStream) {
				stream.close();
			}
		}
	}

	private static List<String> splitLines(String text, boolean keepEndings) {
		List<String> lines = new ArrayList<String>();
		int start = 0;
		for (int k = 0; k < text.length(); k++) {
			char c = text.charAt(k);
			if (c == '\n' || c == '\r') {
				int end = k;
				if (c == '\r' && k + 1 < text.length() && text.charAt(k + 1) == '\n') {
					k++;
				}
				lines.add(text.substring(start, keepEndings ? k + 1 : end));
				start = k + 1;
			}
		}
		if (start < text.length()) {
			lines.add(text.substring(start));
		}
		return lines;
	}
}
