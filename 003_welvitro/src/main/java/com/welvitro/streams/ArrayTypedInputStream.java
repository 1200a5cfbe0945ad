/*
 * Returns elements of a cloned array one per read in index order, then null; close sets the index
 * past every length so later reads return null.
 */
package com.welvitro.streams;

public final class ArrayTypedInputStream<E> implements ITypedInputStream<E> {
	private final E[] items;
	private int idx;

	@SuppressWarnings("unchecked")
	public ArrayTypedInputStream(E... items) {
		this.items = items.clone();
		this.idx = 0;
	}

	public static <T> ArrayTypedInputStream<T> create(T... items) {
		return new ArrayTypedInputStream<T>(items);
	}

	@Override
	public void close() {
		idx = Integer.MAX_VALUE;
	}

	@Override
	public E read() {
		if (idx >= items.length) {
			return null;
		} else {
			return items[idx++];
		}
	}
}
