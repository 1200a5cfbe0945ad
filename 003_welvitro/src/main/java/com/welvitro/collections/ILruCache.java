package com.welvitro.collections;

import java.util.List;

/**
 * A cache that drops the least recently used objects when it is full.
 */
public interface ILruCache<T, K extends ICacheable<T>> {
	/**
	 * The object of the key, made when it is not cached; null when none can be made.
	 */
	T get(K key);

	/**
	 * The objects of the keys, in the keys' order.
	 */
	List<T> getAll(List<K> keys);

	void remove(K key);

	int size();

	void clear();

	int getCacheQueries();

	double getHitRate();

	long getMaxCost();

	void setMaxCost(long maxCost);
}
