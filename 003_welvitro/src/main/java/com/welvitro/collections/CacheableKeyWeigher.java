/*
 * Lets a weight-bounded Guava cache use each key's getCost. The cost is capped at
 * Integer.MAX_VALUE because Guava weights are ints: a cost of 5000000000 weighs 2147483647.
 */
package com.welvitro.collections;

import com.google.common.cache.Weigher;

/**
 * Weighs a cache entry by its key's cost.
 */
public final class CacheableKeyWeigher implements Weigher<CacheableKey<?>, Object> {
	public static final CacheableKeyWeigher INSTANCE = new CacheableKeyWeigher();

	private CacheableKeyWeigher() {
	}

	@Override
	public int weigh(CacheableKey<?> key, Object value) {
		return (int) Math.min(Integer.MAX_VALUE, key.getCost());
	}
}
