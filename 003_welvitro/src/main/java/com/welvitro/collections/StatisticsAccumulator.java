/*
 * Sums long values under the object's lock, tracking count, total, min and max until reset.
 */
package com.welvitro.collections;

/**
 * Count, total, smallest and largest of a series of values.
 */
public class StatisticsAccumulator {
	private long count;
	private long total;
	private long min;
	private long max;

	public synchronized void accumulate(long value) {
		// When count is 0, the value replaces min and max instead of being compared with the zeros
		// left by reset.
		min = count == 0 ? value : Math.min(min, value);
		max = count == 0 ? value : Math.max(max, value);
		count++;
		total += value;
	}

	public synchronized void reset() {
		count = 0;
		total = 0;
		min = 0;
		max = 0;
	}

	@Override
	public synchronized String toString() {
		// The mean truncates: a total of 7 over a count of 2 prints 3.
		return "count " + count + ", total " + total + ", min " + min + ", max " + max
				+ (count > 0 ? ", mean " + (total / count) : "");
	}
}
