/*
 * Tracks queries from start to finish and reports each one still running once the long-query
 * threshold has passed since its start. queryStarted puts a Query into a priority queue ordered by
 * notification time and adds its UUID to a running set. queryFinished removes the UUID and warns
 * with the caller's stack when the duration reached the threshold. The thread begun by start()
 * takes due entries off the queue and reports those whose UUID is still running, then waits on the
 * queue's monitor until the next entry is due or a new one arrives. That monitor both guards the
 * queue and carries the wake-ups between callers and the thread.
 */
package com.welvitro.database;

import com.google.common.base.Function;
import com.google.common.base.Joiner;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.google.common.collect.Ordering;
import com.welvitro.util.NumberUtils;

import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.PriorityQueue;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * Keeps track of running queries and reports those that are still running
 * after the long-query threshold, as well as those that finished after it.
 */
public final class QueryExecutionMonitor implements Runnable {
	/**
	 * Default value, in milliseconds, that will be used as the threshold for long-running queries,
	 * unless overridden by the system property.
	 */
	private static final int DEFAULT_LONG_QUERY_MS = 2 * 1000;

	/**
	 * Don't allow the threshold for long-running queries to be lower than this value.
	 */
	private static final int MINIMUM_LONG_QUERY_THRESHOLD_MS = 50;
	/**
	 * Threshold in milliseconds, read once in the constructor and never below 50.
	 */
	final int longQueryMs;

	static Log LOG = LogFactory.getLog(QueryExecutionMonitor.class);

	private static final int INITIAL_QUEUE_SIZE = 100;

	/**
	 * Wrapper for a query
	 */
	private static class Query {
		final String sql;
		final long startTime;
		final long notificationTime;
		/**
		 * A fresh random UUID per query ties the queue entry, the running set and the log lines
		 * together.
		 */
		final UUID uuid = UUID.randomUUID();

		Query(String sql, long startTime, long notificationTime) {
			this.sql = sql;
			this.startTime = startTime;
			this.notificationTime = notificationTime;
		}
	}
	
	/**
	 * Ordered so that peek returns the query due soonest; PriorityQueue is not thread-safe, which
	 * is why every access here is inside synchronized(notificationQueue).
	 */
	private final PriorityQueue<Query> notificationQueue;
	/**
	 * Synchronized set because queryFinished removes from it without holding the queue lock.
	 */
	private Set<UUID> runningQueries;
	/**
	 * Set by start(), cleared by stop(); the run loop ends when it sees false at the top of a
	 * pass.
	 */
	private boolean running = false;
			
	/**
	 * Copy-on-write, so listeners can be added or removed while a notification loop is iterating.
	 */
	private List<IQueryExecutionListener> listenersList;

	/**
	 * The single instance is built when the class loads, so the threshold property must be set
	 * before then to take effect.
	 */
	private static QueryExecutionMonitor INSTANCE = new QueryExecutionMonitor();
	
	public static QueryExecutionMonitor getInstance() {
		return INSTANCE;
	}
	
	private QueryExecutionMonitor() {
		longQueryMs = getLongQueryThresholdMs();

		notificationQueue = new PriorityQueue<Query>(INITIAL_QUEUE_SIZE, Ordering.natural().onResultOf(new Function<Query, Long>() {
			public Long apply(Query query) {
				return query.notificationTime;
			}
		}));
		
		runningQueries = Collections.synchronizedSet(new HashSet<UUID>(INITIAL_QUEUE_SIZE));
		listenersList = new CopyOnWriteArrayList<IQueryExecutionListener>();
	}
	
	private String queryUUID(UUID uuid) {
		return "Query " +
				 "(UUID: " + uuid.toString() + ")";
	}
	
	private String printStackTrace(Iterable<StackTraceElement> e) {
		Joiner j = Joiner.on("\n\t");
		return j.join(e);
	}
	
	private void logQueryStarted(String sql, long startTime, UUID uuid) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(queryUUID(uuid) + " started running.");
		}
	}
	
	private void logQueryFinished(String sql, long startTime, long endTime, UUID uuid) {
		long time = endTime - startTime;
		// The comparison is >=, so with a 2000 ms threshold a query running from 1000 to 3000
		// (2000 ms) is logged as a warning.
		if (time >= longQueryMs) {
			// Drops the five innermost frames, which include getStackTrace and this monitor's own
			// methods, so the trace starts closer to the code that ran the query.
			Iterable<StackTraceElement> stackTrace = Lists.newArrayList(Thread.currentThread().getStackTrace());
			stackTrace = Iterables.skip(stackTrace, 5);
			LOG.warn(queryUUID(uuid) + " finished running after " + time +
					"ms. Originated at: " + printStackTrace(stackTrace));
		} else {
			if (LOG.isDebugEnabled()) {
				LOG.debug(queryUUID(uuid) + " finished running after " + time +
						"ms. Query: " + sql );
			}
		}
	}
	
	private void logQueryExceededTimeout(String sql, long startTime, UUID uuid) {
		LOG.warn(queryUUID(uuid) + " is still running after " + longQueryMs +
				"ms. Query: " + sql);
	}

	public synchronized boolean isRunning() {
		return running;
	}

	/**
	 * Only one worker thread is started per start/stop cycle; repeated calls while running do
	 * nothing.
	 */
	public synchronized void start() {
		if (!running) {
			running  = true;
			new Thread(this).start();
		}
	}

	/**
	 * Wakes the worker if it is waiting, so it returns to the loop condition and exits.
	 */
	public synchronized void stop() {
		running = false;
		synchronized (notificationQueue) {
			notificationQueue.notify();
		}
	}

	public void addQueryExecutionListener(IQueryExecutionListener listener) {
		listenersList.add(listener);
	}

	public void removeQueryExecutionListener(IQueryExecutionListener listener) {
		listenersList.remove(listener);
	}
	
	public UUID queryStarted(String sql, long startTime) {
		// The entry comes due one threshold after the start, e.g. start 10000 with 2000 ms gives a
		// notification time of 12000.
		Query query = new Query(sql, startTime, startTime + longQueryMs);
		synchronized (notificationQueue) {
			// Notify only when the queue was empty: that is the one case where the worker may be
			// in an untimed wait and would otherwise never see the new entry.
			boolean notify = notificationQueue.isEmpty();
			notificationQueue.offer(query);
			runningQueries.add(query.uuid);
			logQueryStarted(sql, startTime, query.uuid);
			if (notify) {
				notificationQueue.notify();
			}
		}

		// Listeners are called after the lock is released, so a slow listener does not block other
		// queries or the worker.
		for (IQueryExecutionListener listener : listenersList) {
			listener.queryStarted(sql, startTime);
		}
		
		return query.uuid;
	}

	public void queryFinished(UUID uuid, String sql, long startTime, long endTime) {
		// The queue entry stays until it comes due; run() then finds its UUID gone and drops it
		// without notice.
		runningQueries.remove(uuid);
		logQueryFinished(sql, startTime, endTime, uuid);

		for (IQueryExecutionListener listener : listenersList) {
			listener.queryFinished(sql, startTime, endTime);
		}
	}

	private void queryExceededTimeout(String sql, long startTime, UUID uuid) {
		logQueryExceededTimeout(sql, startTime, uuid);

		for (IQueryExecutionListener listener : listenersList) {
			// Listeners receive the threshold, not the elapsed time.
			listener.queryExceededTimeout(sql, longQueryMs);
		}
	}

	public void run() {
		while (running) {
			// now is fixed for the whole drain, so entries that come due during it are handled on
			// the next pass.
			long now = System.currentTimeMillis();
			
			Query query = null;
			
			do {
				// Check for queries who have expired  
				synchronized (notificationQueue) {
					query = notificationQueue.peek();

					// Only a due head is removed; otherwise query is set to null, which ends the
					// do-while loop.
					if (query != null && query.notificationTime <= now) {
						notificationQueue.poll();
					} else {
						query = null;
					}
				}
	
				// Entries whose query has already finished are discarded here without a report.
				if (query != null && runningQueries.contains(query.uuid)) {
					queryExceededTimeout(query.sql, query.startTime, query.uuid);
				}
			} while (query != null);

			
			synchronized (notificationQueue) {
				// Wait until the first item expires
				Query next = notificationQueue.peek();
				if (next != null) {
					long nextTime = next.notificationTime;
					// Remaining wait until the head is due, e.g. due at 12000 and now 11200 gives
					// 800 ms; at zero or below the loop runs again at once.
					nextTime -= System.currentTimeMillis();
					if (nextTime > 0) {
						try {
							notificationQueue.wait(nextTime);
						} catch (InterruptedException e) {
							LOG.warn("Interrupted while waiting for next check cycle", e);
						}
					}

				}
				else {
					// No queries yet - wait until we have one
					try {
						// Untimed wait; only queryStarted on an empty queue or stop() notifies it.
						notificationQueue.wait();
					} catch (InterruptedException e) {
						LOG.warn("Interrupted while waiting for queue to have elements", e);
					}

				}
			}
		}
	}

	/**
	 * Get the threshold which will be used for identifying long-running queries. Can be overridden with
	 * the system property "com.welvitro.database.longquerythreshold".
	 */
	private static int getLongQueryThresholdMs() {
		// Reads the system property, passing 2000 ms as the default, and then raises any value
		// under 50 to 50, so a setting of 10 yields 50.
		int longQueryThresholdFromProperty = NumberUtils.parseInteger(System.getProperty("com.welvitro.database.longquerythreshold"),
				DEFAULT_LONG_QUERY_MS);

		// Avoid nonsense values
		longQueryThresholdFromProperty = Math.max(longQueryThresholdFromProperty, MINIMUM_LONG_QUERY_THRESHOLD_MS);

		return longQueryThresholdFromProperty;
	}
}
