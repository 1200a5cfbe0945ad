/*
 * Adapts a typed stream to for-each loops; iterator() returns one shared iterator each time, so
 * the elements can be walked only once.
 */
package com.welvitro.streams;

import java.util.Iterator;

public class IterableTypedInputStream<E> implements Iterable<E> {
	private final Iterator<E> iter;

	public static <T> IterableTypedInputStream<T> wrap(ITypedInputStream<T> is) {
		return new IterableTypedInputStream<T>(is);
	}

	private IterableTypedInputStream(ITypedInputStream<E> input) {
		iter = TypedInputStreamIterator.wrap(input);
	}

	@Override
	public Iterator<E> iterator() {
		return iter;
	}
}
