package com.welvitro.ccollab.database;

import com.welvitro.streams.TypedInputStreamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryResultStreamUtils
{
	private static final Log log = LogFactory.getLog(QueryResultStreamUtils.class);

	/**
	 * On a read error the error is logged and rethrown unchecked, so callers can tell an error from
	 * no rows.
	 */
	public static List<Object[]> resultsToList(IQueryResultStream iterator)
	{
		try
		{
			return TypedInputStreamUtils.readAllAndCloseAlways(iterator);
		}
		catch (IOException e)
		{
			log.error("Exception reading results from database", e);
			throw new RuntimeException("Exception reading results from database", e);
		}
	}

	/**
	 * Returns a list of integers from the <b>first</b> column of the result stream.
	 * The input stream is closed.
	 *
	 * @return Array of Integer.
	 */
	public static ArrayList<Integer> queryToIdList(IQueryResultStream iterator)
	{
		// Each first column must be an Integer or null; any other type throws ClassCastException,
		// and the stream is still closed.
		ArrayList<Integer> results = new ArrayList<Integer>(30);
		Object[] row;
		try
		{
			while((row = iterator.read()) != null)
				results.add((Integer)row[0]);
		}
		finally
		{
            TypedInputStreamUtils.closeQuietly(iterator);
		}
		return results;
	}
}
