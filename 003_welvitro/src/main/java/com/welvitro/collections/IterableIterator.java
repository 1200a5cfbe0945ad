package com.welvitro.collections;

import java.util.Iterator;

/**
 * An iterator to use in a for-each loop, once.
 */
public class IterableIterator<E> implements Iterable<E> {
	private final Iterator<E> iterator;

	public IterableIterator(Iterator<E> iterator) {
		this.iterator = iterator;
	}

	@Override
	public Iterator<E> iterator() {
		return iterator;
	}
}
