package com.welvitro.ccollab.database;

import com.welvitro.streams.TypedInputStreamUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class QueryResultStreamUtils
{
	private static final Log log = LogFactory.getLog( QueryResultStreamUtils.class );

    public static List<Object[]> resultsToList( IQueryResultStream iterator )
    {
        try
        {
            return TypedInputStreamUtils.readAllAndCloseAlways( iterator );
        }
        catch( IOException e )
        {
            // A read failure is logged and rethrown unchecked, so callers can tell an error
            // from a query with no rows.
            log.error( "Exception reading results from database", e );
            throw new RuntimeException( "Exception reading results from database", e );
        }
    }

	/**
	 * Assuming the query is a single column of data, coerce to a list of numbers.
	 *
	 * @param iterator The result column.
	 * @return The list of numbers.
	 */
	public static List<Integer> queryToIdList( IQueryResultStream iterator )
	{
		ArrayList<Integer> results = new ArrayList<Integer>( 30 );
		try
		{
			Object[] row;
			while( ( row = iterator.read() ) != null )
			{
				Object el = row[0];
				if( el instanceof Integer )
				{
					results.add( ( Integer )el );
				}
				else
				{
					// Other Number types, such as Long, are narrowed by intValue, which drops high
					// bits. A null or non-number cell throws.
					results.add( ( ( Number )el ).intValue() );
				}
			}
		}
		finally
		{
			// The stream is closed even when a cast in the loop throws.
			TypedInputStreamUtils.closeQuietly( iterator );
		}
		return results;
	}
}
