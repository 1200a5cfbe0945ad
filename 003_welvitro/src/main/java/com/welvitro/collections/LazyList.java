package com.welvitro.collections;

import java.util.AbstractList;
import java.util.List;

/**
 * A read-only list of a known size whose elements are fetched a segment at a time, when first
 * asked for. The last segment fetched is kept.
 */
public class LazyList<T> extends AbstractList<T> {
	/**
	 * Gives the segment that holds an index: the index of its first element, and its elements.
	 */
	public interface ISegmentProvider<T> {
		Pair<Integer, List<T>> getSegmentFor(int index);
	}

	private final int size;
	private final ISegmentProvider<T> provider;
	private int segmentStart = -1;
	private List<T> segment = null;

	public LazyList(int size, ISegmentProvider<T> provider) {
		this.size = size;
		this.provider = provider;
	}

	@Override
	public synchronized T get(int index) {
		if (index < 0 || index >= size) {
			throw new IndexOutOfBoundsException("Index " + index + ", size " + size);
		}
		if (segment == null || index < segmentStart || index >= segmentStart + segment.size()) {
			Pair<Integer, List<T>> fetched = provider.getSegmentFor(index);
			segmentStart = fetched.getA();
			segment = fetched.getB();
		}
		return segment.get(index - segmentStart);
	}

	@Override
	public int size() {
		return size;
	}
}
