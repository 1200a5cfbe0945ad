package com.welvitro.collections;

/**
 * A cache key that is equal to another key with the same unique id.
 */
public abstract class CacheableKey<T> implements ICacheable<T> {
	@Override
	public boolean equals(Object obj) {
		return obj instanceof CacheableKey<?> && getUniqueId().equals(((CacheableKey<?>) obj).getUniqueId());
	}

	@Override
	public int hashCode() {
		return getUniqueId().hashCode();
	}
}
