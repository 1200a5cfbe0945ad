package com.welvitro.collections;

/**
 * A function on integers that never decreases as its argument grows, so its values can be
 * searched by bisection.
 */
public abstract class MonotonicallyIncreasingIntegerFunction {
	public abstract int f(int x);

	/**
	 * The smallest x from low to high with f(x) at least target, or high when there is none, with
	 * f(x): (x, f(x)).
	 */
	public Pair<Integer, Integer> binarySearch(int target, int low, int high) {
		int lo = low;
		int hi = high;
		while (lo < hi) {
			int mid = lo + (hi - lo) / 2;
			if (f(mid) >= target) {
				hi = mid;
			} else {
				lo = mid + 1;
			}
		}
		return Pair.of(lo, f(lo));
	}
}
