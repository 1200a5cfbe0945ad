package com.welvitro.ccollab.database;

import com.welvitro.database.IDatabaseDialect;

import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * <p/>
 * This is an implementation of a query result stream wrapped around java.sql.ResultSet.
 */
public class ResultSetQueryResultIterator implements IQueryResultStream
{
	private static final Log log = LogFactory.getLog( ResultSetQueryResultIterator.class );

	private final ResultSet resultSet;
	private final IDatabaseDialect dialect;
	private boolean closed = false;
	private boolean hasMore = false;

	public ResultSetQueryResultIterator( ResultSet rs, IDatabaseDialect dialect )
	{
		if( rs == null )
		{
			throw new IllegalArgumentException( "Result set is required." );
		}
		if( dialect == null )
		{
			throw new IllegalArgumentException( "Dialect is required." );
		}

		resultSet = rs;
		this.dialect = dialect;
		try
		{
			// The iterator reads one row ahead so hasMore tells read() whether a row is waiting.
			// An SQLException here closes the stream and is rethrown.
			hasMore = rs.next();
		}
		catch( SQLException sqle )
		{
			hasMore = false;
			close();
			throw new CollaboratorDatabaseException( "Could not advance to the first row.", sqle );
		}
	}

	/**
	 * Gets the next row from the stream.
	 *
	 * @return The next row from the stream, or null if there are no more rows.
	 */
	@Override
	public Object[] read()
	{
		if( !hasMore )
		{
			return null;
		}
		try
		{
			ResultSetMetaData metadata = resultSet.getMetaData();
			// JDBC columns are 1-based, so array slot k holds column k+1.
			Object[] result = new Object[ metadata.getColumnCount() ];
			for( int k = 0; k < result.length; k++ )
			{
				result[ k ] = dialect.convertJdbcToSimpleType( resultSet.getObject( k + 1 ) );
			}

			// The cursor moves only after the row is copied. If that fails, the stream ends and
			// the exception is rethrown.
			hasMore = resultSet.next();
			return result;
		}
		catch( SQLException sqle )
		{
			hasMore = false;
			throw new CollaboratorDatabaseException( "next() could not retrieve row data.", sqle );
		}
	}

	@Override
	public void close()
	{
		if( !closed )
		{
			// The flag is set before closing, so a second call or finalize never closes again,
			// even if closing failed.
			closed = true;
			try
			{
				// The statement is closed first and the result set after it. The finally block
				// still attempts the result set if the statement close throws, and each failure is
				// only logged.
				resultSet.getStatement().close();
			}
			catch( SQLException sqle )
			{
				log.warn( "Exception occurred closing statement.", sqle );
			}
			finally
			{
				try
				{
					resultSet.close();
				}
				catch( SQLException sqle )
				{
					log.warn( "Exception occurred closing result set.", sqle );
				}
			}
		}
	}

	@Override
	public String[] getColumnNames()
	{
		try
		{
			ResultSetMetaData metaData = resultSet.getMetaData();
			String[] result = new String[ metaData.getColumnCount() ];
			for( int i = 1; i <= result.length; i++ )
			{
				result[ i - 1 ] = metaData.getColumnName( i );
			}

			return result;
		}
		catch( SQLException sqle )
		{
			throw new CollaboratorDatabaseException( "Could not retrieve column metadata.", sqle );
		}
	}

	@Override
	protected void finalize() throws Throwable
	{
		if( !closed )
		{
			log.warn( "API violation: close method was not called." );
			// This is a fallback for callers that never closed the iterator.
			close();
		}

		super.finalize();
	}
}
