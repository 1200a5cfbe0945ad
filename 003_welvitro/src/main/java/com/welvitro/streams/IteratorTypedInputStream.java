/*
 * Reads from an iterator, or from one taken from an iterable at construction, returning null once
 * it is exhausted or after close drops it.
 */
package com.welvitro.streams;

import java.util.Iterator;

public class IteratorTypedInputStream<E> implements ITypedInputStream<E> {
	private Iterator<E> iter;

	public IteratorTypedInputStream(Iterator<E> iter) {
		this.iter = iter;
	}

	public IteratorTypedInputStream(Iterable<E> iterable) {
		this.iter = iterable.iterator();
	}

	@Override
	public void close() {
		iter = null;
	}

	@Override
	public E read() {
		if (iter == null) {
			return null;
		} else if (!iter.hasNext()) {
			return null;
		} else {
			return iter.next();
		}
	}
}
