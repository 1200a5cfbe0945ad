package com.welvitro.util;

/**
 * Tells when an interval has passed since the last time it did, or since it was reset.
 */
public class IntervalTimer {
	private final long intervalMillis;
	private long start;

	public IntervalTimer(long intervalMillis) {
		this.intervalMillis = intervalMillis;
		reset();
	}

	public synchronized void reset() {
		start = System.currentTimeMillis();
	}

	/**
	 * True when the interval has passed; the next interval then starts.
	 */
	public synchronized boolean elapsed() {
		long now = System.currentTimeMillis();
		if (now - start >= intervalMillis) {
			start = now;
			return true;
		}
		return false;
	}
}
