package com.welvitro.util;

import java.util.HashMap;

/**
 * New HashMaps, which callers may change.
 */
public final class HashMaps {
	private HashMaps() {
	}

	public static <K, V> HashMap<K, V> emptyHashMap() {
		return new HashMap<K, V>();
	}
}
