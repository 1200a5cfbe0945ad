package com.welvitro.database;

/**
 * Receives notices about the start, end and timeout of query execution.
 */
public interface IQueryExecutionListener
{
	/**
	 * The given query began execution at {@code startTime}.
	 */
	void queryStarted(String statement, long startTime);


	/**
	 * The given query finished execution at {@code endTime}, and began execution at
	 * {@code startTime}.
	 */
	void queryFinished(String statement, long startTime, long endTime);


	/**
	 * Reports that the given {@code statement} exceeded {@code timeoutMillis} ms to
	 * execute.
	 */
	void queryExceededTimeout(String statement, long timeoutMillis);
}
