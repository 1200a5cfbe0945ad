package com.welvitro.database;

/**
 * Told about queries that ran longer than a threshold.
 */
public interface IQueryPerformanceListener {

	/**
	 * @param sql the query
	 * @param duration how long it ran, in milliseconds
	 * @param thresholdTime the threshold it exceeded, in milliseconds
	 */
	void queryDurationExceeded(String sql, long duration, long thresholdTime);
}
