package com.welvitro.collections;

/**
 * The key of a cached object: what makes two keys the same, and what the object costs to keep.
 */
public interface ICacheable<T> {
	Object getUniqueId();

	long getCost();
}
