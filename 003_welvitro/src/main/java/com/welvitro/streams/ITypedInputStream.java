package com.welvitro.streams;

import java.io.Closeable;
import java.io.IOException;

/**
 * A stream of objects: read() returns the next object, or null at the end of the stream.
 */
public interface ITypedInputStream<E> extends Closeable {
	E read() throws IOException;

	@Override
	void close() throws IOException;
}
