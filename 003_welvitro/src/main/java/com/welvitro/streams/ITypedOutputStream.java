package com.welvitro.streams;

import java.io.Closeable;
import java.io.IOException;

/**
 * A sink of objects: write() returns false when the receiver wants no more objects.
 */
public interface ITypedOutputStream<E> extends Closeable {
	boolean write(E obj) throws IOException;

	@Override
	void close() throws IOException;
}
