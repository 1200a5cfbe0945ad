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
 * Represents a monitoring singleton that tracks when queries are running for too long.
 *
 */
public final class QueryExecutionMonitor implements Runnable {
	private static final int DEFAULT_LONG_QUERY_MS = 2000; // ms
	private static final int MINIMUM_LONG_QUERY_THRESHOLD_MS = 50; // ms

	// Threshold read once at construction.
	final int longQueryMs;

	static Log LOG = LogFactory.getLog(QueryExecutionMonitor.class);

	private static final int INITIAL_QUEUE_SIZE = 100;
	/**
	 * Ordered by notificationTime, so peek() gives the next query to check. Its monitor guards it
	 * and is also the wait/notify channel for run(). Finished queries are not removed here; their
	 * entries are dropped when they fall due.
	 */
	private final PriorityQueue<Query> notificationQueue;

	/**
	 * UUIDs of queries started but not finished. A due queue entry whose UUID is gone is discarded
	 * without a warning.
	 */
	private Set<UUID> runningQueries;

	private static class Query {
		final String sql;
		final long startTime;
		final long notificationTime;
		final UUID uuid = UUID.randomUUID(); // Create initially for each query.

		Query(String sql, long startTime, long notificationTime) {
			this.sql = sql;
			this.startTime = startTime;
			this.notificationTime = notificationTime;
		}
	}

	private boolean running = false;
	private List<IQueryExecutionListener> listenersList;
	private static QueryExecutionMonitor INSTANCE;

	/**
	 * Gets the singleton instance of the {@link com.welvitro.database.QueryExecutionMonitor}.
	 * @return The QueryExecutionMonitor.
	 */
	public static synchronized QueryExecutionMonitor getInstance() {
		if (INSTANCE == null) {
			INSTANCE = new QueryExecutionMonitor();
		}

		return INSTANCE;
	}

	private QueryExecutionMonitor() {
		// Read once, so later changes to the system property do not affect this instance.
		this.longQueryMs = getLongQueryThresholdMs();

		notificationQueue = new PriorityQueue<Query>(INITIAL_QUEUE_SIZE,
				Ordering.natural().onResultOf(new Function<Query, Long>() {
					@Override
					public Long apply(Query query) {
						return query.notificationTime;
					}
				}));

		runningQueries = Collections.synchronizedSet(new HashSet<UUID>(INITIAL_QUEUE_SIZE));

		listenersList = new CopyOnWriteArrayList<IQueryExecutionListener>();
	}

	/**
	 * Converts a UUID to the string used for the a query that was started with that ID.
	 * @param uuid The UUID of the query.
	 * @return The string version of it.
	 */
	private String queryUUID(UUID uuid) {
		return "Query (UUID: " + uuid.toString() + ")";
	}

	/**
	 * Formats the given stack trace into a string.
	 * @param stackTrace
	 * @return
	 */
	private String printStackTrace(Iterable<StackTraceElement> stackTrace) {
		Joiner joiner = Joiner.on("\n\t");
		return joiner.join(stackTrace);
	}

	private void logQueryStarted(String sql, long startTime, UUID uuid) {
		if (LOG.isTraceEnabled()) {
			LOG.trace(queryUUID(uuid) + " started running."); // No SQL is logged here.
		}
	}

	private void logQueryFinished(String sql, long startTime, long endTime, UUID uuid) {
		long time = endTime - startTime;

		// A slow finished query logs the caller's stack at warn level, even when a still-running
		// warning was already logged for it.
		if (time >= longQueryMs) {
			Iterable<StackTraceElement> stackTrace =
					Lists.newArrayList(Thread.currentThread().getStackTrace());
			stackTrace = Iterables.skip(stackTrace, 5); // Skip the logging and database functions

			LOG.warn(queryUUID(uuid) + " finished running after " + time + "ms."
					+ " Originated at: " + printStackTrace(stackTrace));
		} else if (LOG.isDebugEnabled()) {
			LOG.debug(queryUUID(uuid) + " finished running after " + time + "ms. Query: " + sql);
		}
	}

	/**
	 * Logs that a query exceeded the default timeout.
	 * @param sql Query run.
	 * @param startTime Start time ticks of query.
	 * @param uuid Unique id of query.
	 */
	private void logQueryExceededTimeout(String sql, long startTime, UUID uuid) {
		LOG.warn(queryUUID(uuid) + " is still running after " + longQueryMs + "ms. Query: " + sql);
	}

	/**
	 * Indicates whether this query monitor is currently actively checking queries.
	 * @return whether the monitor is checking queries.
	 */
	synchronized public boolean isRunning() {
		return running;
	}

	/**
	 * Starts the QueryExecutionMonitor checking for queries in progress.
	 */
	synchronized public void start() {
		if (!running) {
			running = true;
			new Thread(this).start();
		}
	}

	/**
	 * Stops the QueryExecutionMonitor from checking for queries in progress.
	 * This is a no-op if the monitor is already stopped.
	 */
	synchronized public void stop() {
		// The notify wakes a loop blocked on an empty queue so it rechecks running and exits.
		running = false;

		// Notify the main loop so that it can exit cleanly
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

	/**
	 * Passes on a query to monitor.
	 *
	 * A query that runs longer than the threshold causes a warning message in the log and notifies
	 * all registered event listeners. The query itself will continue to run.
	 *
	 * @param sql Query to monitor
	 * @param startTimeTicks Start time ticks of query run.
	 *
	 * @return a UUID representing the query that can be passed into
	 * {@link #queryFinished(java.util.UUID, String, long, long)}.
	 */
	public UUID queryStarted(String sql, long startTimeTicks) {
		// Due time is start plus threshold, e.g. a start of 10000 with the 2000 ms default is due
		// at 12000. startTimeTicks is compared with System.currentTimeMillis() in run(), so it
		// must come from that clock.
		Query query = new Query(sql, startTimeTicks, startTimeTicks + longQueryMs);
		synchronized (notificationQueue) {
			// Notify only when the queue was empty, because only then does the loop wait without a
			// timeout. All entries share one threshold, so with in-order start times a new entry
			// is never due before those already queued.
			boolean notify = notificationQueue.isEmpty();
			notificationQueue.offer(query);
			runningQueries.add(query.uuid);
			logQueryStarted(sql, startTimeTicks, query.uuid);
			if (notify) {
				// Tell the main loop that it can finish waiting.
				notificationQueue.notify();
			}
		}

		for (IQueryExecutionListener listener : listenersList) {
			listener.queryStarted(sql, startTimeTicks);
		}

		return query.uuid;
	}

	public void queryFinished(UUID uuid, String sql, long startTimeTicks, long endTimeTicks) {
		// Only the UUID is removed; the queue entry is discarded later, when due.
		runningQueries.remove(uuid);

		logQueryFinished(sql, startTimeTicks, endTimeTicks, uuid);

		for (IQueryExecutionListener listener : listenersList) {
			listener.queryFinished(sql, startTimeTicks, endTimeTicks);
		}
	}

	private void queryExceededTimeout(String sql, long startTimeTicks, UUID uuid) {
		logQueryExceededTimeout(sql, startTimeTicks, uuid);

		for (IQueryExecutionListener listener : listenersList) {
			listener.queryExceededTimeout(sql, longQueryMs);
		}
	}

	@Override
	public void run() {
		while (running) {
			// now is fixed for the whole drain pass, so entries that fall due during the pass wait
			// for the next cycle.
			final long now = System.currentTimeMillis();
			Query query = null;

			do {
				synchronized (notificationQueue) {
					query = notificationQueue.peek();

					// Only due entries are polled. The lock is released before listeners are
					// called, so slow listeners never block queryStarted.
					if (query != null && query.notificationTime <= now) {
						notificationQueue.poll();
					} else {
						query = null;
					}
				}

				if (query != null) {
					// Each entry is polled once, so a query gets at most one timeout notification.
					if (runningQueries.contains(query.uuid)) {
						queryExceededTimeout(query.sql, query.startTime, query.uuid);
					}
				}
			}
			while (query != null);

			synchronized (notificationQueue) {
				Query next = notificationQueue.peek();

				if (next != null) {
					long nextTime = next.notificationTime;
					// Measured against the current time because the drain loop may have taken a
					// while. The > 0 guard matters: wait(0) would block until notified instead of
					// returning immediately.
					nextTime -= System.currentTimeMillis();

					if (nextTime > 0) {
						try {
							notificationQueue.wait(nextTime);
						} catch (InterruptedException ex) {
							QueryExecutionMonitor.LOG.warn("Interrupted while waiting for " +
									"next check cycle", ex);
						}
					}
				} else {
					try {
						// Empty queue: block until queryStarted or stop notifies.
						notificationQueue.wait();
					} catch (InterruptedException ex) {
						QueryExecutionMonitor.LOG.warn("Interrupted while waiting for queue to " +
								"have elements", ex);
					}
				}
			}
		}
	}

	/**
	 * Get the timeout for queries, as set in the com.welvitro.database.longquerythreshold system property.
	 * @return The timeout in ms.
	 */
	private static int getLongQueryThresholdMs() {
		int ms = NumberUtils.parseInteger(System.getProperty("com.welvitro.database.longquerythreshold"),
				DEFAULT_LONG_QUERY_MS);
		// Values below 50 ms, including zero and negatives, are raised to 50. An absent or
		// unparsable property falls back to 2000 via parseInteger's default argument.
		ms = Math.max(ms, MINIMUM_LONG_QUERY_THRESHOLD_MS);
		return ms;
	}
}
