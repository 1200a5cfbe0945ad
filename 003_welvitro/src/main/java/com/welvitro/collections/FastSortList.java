package com.welvitro.collections;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;

/**
 * A list that is sorted on request, and only when something was added since the last sort. The
 * sort is stable, so equal elements keep the order they were added in.
 */
public class FastSortList<E extends Comparable<? super E>> extends ArrayList<E> {
	private static final long serialVersionUID = 1L;

	private boolean sorted = true;

	public FastSortList(int initialCapacity) {
		super(initialCapacity);
	}

	/**
	 * A copy of the list; sorted when sort is true, else in the order of toCopy.
	 */
	public FastSortList(FastSortList<E> toCopy, boolean sort) {
		super(toCopy);
		sorted = toCopy.sorted;
		if (sort) {
			sort();
		}
	}

	@Override
	public boolean add(E element) {
		sorted = false;
		return super.add(element);
	}

	@Override
	public void add(int index, E element) {
		sorted = false;
		super.add(index, element);
	}

	@Override
	public boolean addAll(Collection<? extends E> c) {
		sorted = false;
		return super.addAll(c);
	}

	@Override
	public boolean addAll(int index, Collection<? extends E> c) {
		sorted = false;
		return super.addAll(index, c);
	}

	public void sort() {
		if (!sorted) {
			Collections.sort(this);
			sorted = true;
		}
	}

	/**
	 * As {@link Collections#binarySearch(java.util.List, Object)}; the list must be sorted.
	 */
	public int binarySearch(E key) {
		return Collections.binarySearch(this, key);
	}
}
