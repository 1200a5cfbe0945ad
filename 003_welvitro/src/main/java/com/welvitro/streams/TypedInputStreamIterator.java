/*
 * Presents a typed stream as an Iterator by wrapping it in a buffered stream, so hasNext can peek
 * one item without losing it for next. IOExceptions are stored for getLastIOException instead of
 * being thrown; after one, hasNext reports false and next returns null.
 */
package com.welvitro.streams;

import java.io.IOException;
import java.util.Iterator;
import java.util.NoSuchElementException;

public class TypedInputStreamIterator<E> implements Iterator<E> {
	private final BufferedTypedInputStream<E> inner;
	private IOException lastIOException;

	public static <T> TypedInputStreamIterator<T> wrap(ITypedInputStream<T> is) {
		return new TypedInputStreamIterator<T>(is);
	}

	private TypedInputStreamIterator(ITypedInputStream<E> inner) {
		this.inner = BufferedTypedInputStream.createBuffered(inner);
		lastIOException = null;
	}

	public IOException getLastIOException() {
		return lastIOException;
	}

	@Override
	public boolean hasNext() {
		try {
			return !inner.isAtEnd();
		} catch (IOException e) {
			lastIOException = e;
			return false;
		}
	}

	@Override
	public E next() {
		try {
			E obj = inner.read();
			// A null item marks the end, so calling next past the end throws
			// NoSuchElementException.
			if (obj == null) {
				throw new NoSuchElementException();
			}
			return obj;
		} catch (IOException e) {
			lastIOException = e;
			return null;
		}
	}

	@Override
	public void remove() {
		throw new UnsupportedOperationException("ObjectInputStreamIterator.remove() is not supported");
	}
}
