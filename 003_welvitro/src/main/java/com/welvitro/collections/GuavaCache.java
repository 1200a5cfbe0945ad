/*
 * Lookups probe getIfPresent before loading, so queries and hits are counted under this object's
 * lock, and getCacheQueries and getHitRate read them. The Optional values let get return null when
 * the loader made nothing. Removal, size and clearing go straight to Guava.
 */
package com.welvitro.collections;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;

import com.google.common.base.Optional;
import com.google.common.cache.LoadingCache;
import com.google.common.util.concurrent.UncheckedExecutionException;

/**
 * An {@link ILruCache} over a Guava loading cache whose loader gives absent for objects it cannot
 * make. The bound of a Guava cache is set when it is built: the maximum cost is not known here
 * (-1) and cannot be changed.
 */
public final class GuavaCache<T, K extends ICacheable<T>> implements ILruCache<T, K> {
	private final LoadingCache<K, Optional<T>> cache;
	private int queries;
	private int hits;

	private GuavaCache(LoadingCache<K, Optional<T>> cache) {
		this.cache = cache;
	}

	public static <T, K extends ICacheable<T>> GuavaCache<T, K> wrap(LoadingCache<K, Optional<T>> cache) {
		return new GuavaCache<T, K>(cache);
	}

	@Override
	public T get(K key) {
		// The probe never loads, so it records whether the value was already cached before
		// getUnchecked loads it. A failing loader surfaces as Guava's unchecked exception.
		count(cache.getIfPresent(key) != null);
		return cache.getUnchecked(key).orNull();
	}

	@Override
	public List<T> getAll(List<K> keys) {
		for (K key : keys) {
			count(cache.getIfPresent(key) != null);
		}
		Map<K, Optional<T>> found;
		try {
			// Guava loads all the missing keys together; a checked loader failure is rethrown
			// unchecked with its cause.
			found = cache.getAll(keys);
		} catch (ExecutionException e) {
			throw new UncheckedExecutionException(e.getCause());
		}
		List<T> result = new ArrayList<T>(keys.size());
		// Results follow the order of the list, and a key repeated in the list gets its value at
		// each position.
		for (K key : keys) {
			Optional<T> value = found.get(key);
			result.add(value == null ? null : value.orNull());
		}
		return result;
	}

	private synchronized void count(boolean hit) {
		queries++;
		if (hit) {
			hits++;
		}
	}

	@Override
	public void remove(K key) {
		cache.invalidate(key);
	}

	@Override
	public int size() {
		return (int) cache.size();
	}

	@Override
	public void clear() {
		cache.invalidateAll();
	}

	@Override
	public synchronized int getCacheQueries() {
		return queries;
	}

	@Override
	public synchronized double getHitRate() {
		// 3 hits in 4 queries give 0.75; with no queries the result is 0 rather than a division by
		// zero.
		return queries == 0 ? 0 : (double) hits / queries;
	}

	@Override
	public long getMaxCost() {
		return -1;
	}

	@Override
	public void setMaxCost(long maxCost) {
		throw new UnsupportedOperationException("The bound of a Guava cache is set when it is built");
	}
}
