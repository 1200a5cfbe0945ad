/*
 * Each call builds and returns a fresh set, never shared between callers.
 */
package com.welvitro.util;

import java.util.HashSet;

/**
 * New HashSets, which callers may change.
 */
public final class HashSets {
	private HashSets() {
	}

	public static <T> HashSet<T> emptyHashSet() {
		return new HashSet<T>();
	}

	public static <T> HashSet<T> singletonHashSet(T element) {
		// A null element is stored like any other value.
		HashSet<T> set = new HashSet<T>();
		set.add(element);
		return set;
	}
}
