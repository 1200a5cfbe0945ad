/*
 * Each call builds and returns a fresh list, so no two callers ever share one instance.
 */
package com.welvitro.util;

import java.util.ArrayList;

/**
 * New ArrayLists, which callers may change.
 */
public final class ArrayLists {
	private ArrayLists() {
	}

	public static <T> ArrayList<T> emptyArrayList() {
		return new ArrayList<T>();
	}

	public static <T> ArrayList<T> singletonArrayList(T element) {
		// Capacity one fits the single element with no spare slots.
		ArrayList<T> list = new ArrayList<T>(1);
		list.add(element);
		return list;
	}
}
