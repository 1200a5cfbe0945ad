package com.welvitro.collections;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * A list that is built, then mostly read.
 */
public class FastReadList<E> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	/**
	 * Called when building is done: drops the spare room.
	 */
	public void makeReadsFast() {
		trimToSize();
	}

	/**
	 * Sorts the elements, which must be comparable, in their natural order.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public void sort() {
		Collections.sort((List) this);
	}

	/**
	 * As {@link Collections#binarySearch(List, Object, Comparator)}; the comparator is given each
	 * element first and the key second.
	 */
	@SuppressWarnings({ "unchecked", "rawtypes" })
	public int binarySearch(Object key, Comparator comparator) {
		return Collections.binarySearch((List) this, key, comparator);
	}
}
