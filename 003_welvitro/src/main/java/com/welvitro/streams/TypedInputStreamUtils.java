package com.welvitro.streams;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * Helpers for reading typed streams.
 */
public final class TypedInputStreamUtils {
	private TypedInputStreamUtils() {
	}

	/**
	 * Every object left in the stream, in order. The stream stays open.
	 */
	public static <T> List<T> readAll(ITypedInputStream<T> stream) throws IOException {
		List<T> result = new ArrayList<T>();
		for (T obj = stream.read(); obj != null; obj = stream.read()) {
			result.add(obj);
		}
		return result;
	}

	/**
	 * As {@link #readAll(ITypedInputStream)}, then closes the stream, also when reading fails.
	 */
	public static <T> List<T> readAllAndCloseAlways(ITypedInputStream<T> stream) throws IOException {
		try {
			return readAll(stream);
		} finally {
			stream.close();
		}
	}

	/**
	 * Closes the stream, if any, ignoring a failure.
	 */
	public static void closeQuietly(ITypedInputStream<?> stream) {
		if (stream == null) {
			return;
		}
		try {
			stream.close();
		} catch (IOException e) {
			// quietly
		}
	}
}
