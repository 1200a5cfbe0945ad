package com.welvitro.collections;

/**
 * Makes the object that a cache key stands for, when the cache does not hold it.
 */
public interface CacheableFactory<T, K extends ICacheable<T>> {
	T createTargetObject(K key);
}
