package com.welvitro.collections;

import java.util.AbstractSet;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;

/**
 * A set of comparable elements, kept in their natural order; two elements that compare as equal
 * are one element. Elements can also be read by index.
 */
public class SetByCompare<E extends Comparable<? super E>> extends AbstractSet<E> {
	private final List<E> elements;

	public SetByCompare() {
		elements = new ArrayList<E>();
	}

	public SetByCompare(int initialCapacity) {
		elements = new ArrayList<E>(initialCapacity);
	}

	public SetByCompare(Collection<? extends E> items) {
		this(items.size());
		addAll(items);
	}

	@Override
	public boolean add(E element) {
		int idx = Collections.binarySearch(elements, element);
		if (idx >= 0) {
			return false;
		}
		elements.add(-idx - 1, element);
		return true;
	}

	/**
	 * A new set with the same elements, which may be changed apart from this one.
	 */
	public SetByCompare<E> copy() {
		return new SetByCompare<E>(this);
	}

	/**
	 * The element at the index, in the set's order.
	 */
	public E get(int index) {
		return elements.get(index);
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean contains(Object o) {
		try {
			return o != null && Collections.binarySearch(elements, (E) o) >= 0;
		} catch (ClassCastException e) {
			return false;
		}
	}

	@SuppressWarnings("unchecked")
	@Override
	public boolean remove(Object o) {
		if (!contains(o)) {
			return false;
		}
		elements.remove(Collections.binarySearch(elements, (E) o));
		return true;
	}

	@Override
	public Iterator<E> iterator() {
		return elements.iterator();
	}

	@Override
	public int size() {
		return elements.size();
	}
}
