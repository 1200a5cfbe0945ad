/*
 * Uses the singleton monitor: a listener feeds each reported timeout into a one-slot queue, the
 * monitor is started, and a query is reported with a start time already past the long-query
 * threshold. The test waits for the report and expects the threshold as the timeout. The finally
 * block ends the query and removes the listener, and stops the monitor only if this test started
 * it.
 */
package com.welvitro.database;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.util.UUID;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

/**
 * The monitor tells its listeners of a query that is still running after the long-query threshold.
 */
public class QueryExecutionMonitorTest {

	@Test
	public void aQueryPastTheThresholdReportsTheThresholdAsItsTimeout() throws Exception {
		// offer on a full queue returns false instead of blocking, so repeated reports cannot
		// stall the monitor's thread.
		final BlockingQueue<Long> timeouts = new ArrayBlockingQueue<Long>(1);
		IQueryExecutionListener listener = new IQueryExecutionListener() {
			public void queryStarted(String statement, long startTime) {
			}

			public void queryFinished(String statement, long startTime, long endTime) {
			}

			public void queryExceededTimeout(String statement, long timeoutMillis) {
				timeouts.offer(timeoutMillis);
			}
		};
		QueryExecutionMonitor monitor = QueryExecutionMonitor.getInstance();
		boolean wasRunning = monitor.isRunning();
		monitor.addQueryExecutionListener(listener);
		monitor.start();
		// Backdated past the threshold; e.g. with longQueryMs 5000 the query counts as started
		// 6000 ms ago.
		long start = System.currentTimeMillis() - monitor.longQueryMs - 1000;
		UUID query = monitor.queryStarted("SELECT 1", start);
		try {
			// poll returns null after 10 seconds with no report, which the next assertion turns
			// into a failure.
			Long timeout = timeouts.poll(10, TimeUnit.SECONDS);
			assertTrue("no timeout was reported", timeout != null);
			assertEquals(monitor.longQueryMs, timeout.longValue());
		} finally {
			monitor.queryFinished(query, "SELECT 1", start, System.currentTimeMillis());
			monitor.removeQueryExecutionListener(listener);
			// The monitor is shared by the JVM, so it is left running if it was already running
			// before the test.
			if (!wasRunning)
				monitor.stop();
		}
	}
}
