package com.welvitro.database;

import com.welvitro.util.CompareUtils;

import java.util.ArrayList;
import java.util.List;
import java.util.TreeSet;

/**
 * A query performance listener that keeps track of the longest running queries. The queries are
 * stored in a TreeSet that is bounded in size.
 */
public class TrackingQueryPerformanceListener implements IQueryPerformanceListener {
	/**
	 * The maximum number of records kept; the constructor rejects values below 1.
	 */
	private int size;

	/**
	 * The TreeSet maintains the ordering according to the duration.
	 */
	private TreeSet<QueryRecord> records = new TreeSet<QueryRecord>();
	/**
	 * Stays 0 until the set is full, then holds the smallest kept duration. A new query must be
	 * strictly longer. Example: with size 2 holding 5 and 9, a 7 is added, 5 is removed, and the
	 * threshold becomes 7.
	 */
	private long insertionThreshold = 0;


	public TrackingQueryPerformanceListener(int size) {
		if (size < 1) {
			throw new IllegalArgumentException("Must have non-zero size.");
		}
		this.size = size;
	}


	public synchronized void queryDurationExceeded(String sql, long duration, long thresholdTime) {
		// Only do something if this query's duration surpasses the threshold.
		if (duration > insertionThreshold) {
			records.add(new QueryRecord(sql, duration));

			// Remove the smallest record if we have more than the desired size.
			if (records.size() > this.size) {
				records.remove(records.first());
				// Update insertion threshold.
				insertionThreshold = records.first().duration;
			}
		}
	}


	public synchronized List<QueryRecord> getQueries() {
		// Returns a copy, in ascending duration order, so callers can iterate without holding the
		// lock.
		return new ArrayList<QueryRecord>(this.records);
	}


	public synchronized void reset() {
		this.records.clear();
		// Resetting to 0 lets the next queries be accepted again.
		this.insertionThreshold = 0;
	}


	public static class QueryRecord implements Comparable<QueryRecord> {
		private long duration;
		private String sql;

		private QueryRecord(String sql, long duration) {
			this.duration = duration;
			this.sql = sql;
		}

		public int compareTo(QueryRecord qr) {
			int result = CompareUtils.compareLongs(this.duration, qr.duration);
			if (result != 0 || this.sql == qr.sql) {
				return result;
			}
			if (this.sql == null) {
				return -1;
			}
			if (qr.sql == null) {
				return 1;
			}
			return this.sql.compareTo(qr.sql);
		}

		public long getDuration() {
			return duration;
		}

		public String getSql() {
			return sql;
		}
	}
}
