/*
 * Creates pool threads named from a fixed prefix and a counter kept per factory, with daemon
 * status and priority set once at construction. The one-argument constructor gives daemon threads
 * at normal priority.
 */
package com.welvitro.util;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Names the threads of a pool "name-1", "name-2", ...
 */
public class PoolThreadFactory implements ThreadFactory {
	private final String name;
	private final boolean daemon;
	private final boolean lowPriority;
	private final AtomicInteger count = new AtomicInteger();

	public PoolThreadFactory(String name) {
		this(name, true);
	}

	public PoolThreadFactory(String name, boolean daemon) {
		this(name, daemon, false);
	}

	/**
	 * @param lowPriority run the threads below normal priority
	 */
	public PoolThreadFactory(String name, boolean daemon, boolean lowPriority) {
		this.name = name;
		this.daemon = daemon;
		this.lowPriority = lowPriority;
	}

	@Override
	public Thread newThread(Runnable task) {
		// incrementAndGet numbers threads from 1, and the atomic counter keeps names distinct when
		// a pool asks for threads concurrently: prefix "io" gives "io-1", then "io-2".
		Thread thread = new Thread(task, name + "-" + count.incrementAndGet());
		thread.setDaemon(daemon);
		thread.setPriority(lowPriority ? Thread.MIN_PRIORITY : Thread.NORM_PRIORITY);
		return thread;
	}
}
