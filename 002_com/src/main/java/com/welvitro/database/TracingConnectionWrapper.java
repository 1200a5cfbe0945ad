/*
 * Wraps a JDBC connection so that the statements it hands out count their executions and the
 * result sets they return count the furthest row reached, adding both into totals for the whole
 * connection. All three statement wrappers share one decorator that bumps totalQueries after each
 * execution. Each result-set wrapper registers itself in openResultSets under its statement and
 * adds its row count to totalRowsRead when it is closed. Closing a statement wrapper closes the
 * result sets filed under its inner statement. Closing the connection closes every registered
 * result set before closing the inner connection, so their rows are counted first.
 */
package com.welvitro.database;

import com.google.common.collect.HashMultimap;
import com.google.common.collect.Multimap;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.ArrayList;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A connection wrapper that allows tracking of total number of queries and rows read.
 * 
 * 
 */
public class TracingConnectionWrapper extends ConnectionWrapper
{
	private static final Log LOG = LogFactory.getLog( TracingConnectionWrapper.class );

	/**
	 * Created lazily by the first wrapped result set, so null means none was ever registered. Keys
	 * are the statements given to wrap(ResultSet, Statement).
	 */
	private Multimap<Statement, ResultSet> openResultSets = null;

	private int totalQueries = 0;
	private int totalRowsRead = 0;

	/**
	 * Creates a connection wrapper for a connection.
	 * 
	 * @param inner inner connection to wrap
	 */
	public TracingConnectionWrapper( Connection inner )
	{
		super( inner );
	}

	public int getTotalQueries()
	{
		return totalQueries;
	}

	public int getTotalRowsRead()
	{
		return totalRowsRead;
	}

	@Override
	protected Statement wrap( Statement statement )
	{
		return new InstrumentedStatementWrapper( super.wrap( statement ) );
	}

	@Override
	protected PreparedStatement wrap( PreparedStatement preparedStatement, String sql )
	{
		return new InstrumentedPreparedStatementWrapper( super.wrap( preparedStatement, sql ), sql );
	}

	@Override
	protected CallableStatement wrap( CallableStatement callableStatement, String sql )
	{
		return new InstrumentedCallableStatementWrapper( super.wrap( callableStatement, sql ), sql );
	}

	@Override
	protected ResultSet wrap( ResultSet resultSet, final Statement statement )
	{
		resultSet = super.wrap( resultSet, statement );

		resultSet = new ResultSetWrapper( resultSet )
		{
			// counters for number of rows read
			private int rowsRead = 0;
			// rowsRead keeps the highest position at which next() found a row, so scrolling back
			// and forth does not count rows twice. For example, next, next, previous, next moves
			// index 1, 2, 1, 2 and leaves rowsRead at 2.
			private int index = 0; // ResultSet positions from 1..X

			@Override
			public boolean next() throws SQLException
			{
				boolean next = super.next();

				// This runs even when next() returns false, so past the end index is one beyond
				// the last row. rowsRead only moves on a true result, so the total is unaffected.
				index++;

				if( next )
					rowsRead = Math.max( rowsRead, index );

				return next;
			}

			@Override
			public boolean previous() throws SQLException
			{
				boolean previous = super.previous();

				index--;

				return previous;
			}

			@Override
			public void close() throws SQLException
			{
				super.close();

				// Locks the outer connection wrapper because the connection's close() and
				// cleanupStatement also read and change the registry.
				synchronized( TracingConnectionWrapper.this )
				{
					// The set is counted only if it is still registered. A second close() finds
					// nothing to remove and adds nothing.
					if( openResultSets == null )
						return;

					// already closed by statement closure?
					if( openResultSets.remove( statement, this ) )
					{
						if( LOG.isTraceEnabled() )
							LOG.trace( "Read " + rowsRead + " rows from database" );

						totalRowsRead += rowsRead;
					}
				}
			}
		};

		synchronized( this )
		{
			if( openResultSets == null )
				openResultSets = HashMultimap.create();

			// Registers the counting wrapper rather than the inner set, so that its close() can
			// remove itself by identity.
			openResultSets.put( statement, resultSet );
		}

		return resultSet;
	}

	@Override
	public void close() throws SQLException
	{
		synchronized( this )
		{
			if( openResultSets != null )
			{
				// closing a result set removes it from openResultSets, so iterate over a copy
				for( ResultSet resultSet : new ArrayList<ResultSet>( openResultSets.values() ) )
					resultSet.close();

				// The closes above already removed their own entries. This empties anything left
				// before the inner connection is closed.
				openResultSets.clear();
			}
		}

		super.close();

		if( LOG.isTraceEnabled() )
			LOG.trace( "Closed connection after " + totalQueries + " queries, read " + totalRowsRead + " rows" );
	}

	/**
	 * Called from each instrumented wrapper's close() before the statement itself closes. Each
	 * result set it closes removes itself from the registry and adds its rows to the total.
	 */
	private void cleanupStatement( Statement statement ) throws SQLException
	{
		synchronized( this )
		{
			if( openResultSets == null )
				return;

			// closing a result set removes it from openResultSets, so iterate over a copy
			for( ResultSet resultSet : new ArrayList<ResultSet>( openResultSets.get( statement ) ) )
				resultSet.close();
		}
	}

	/**
	 * One instance is shared by every statement wrapper of this connection. The count goes up in
	 * afterExecute, not before execution.
	 */
	private final BeforeAndAfterExecutionDecorator<Void> countingDecorator = new BeforeAndAfterExecutionDecorator<Void>()
	{
		@Override
		public Void beforeExecute( String sql )
		{
			return null;
		}

		@Override
		public void afterExecute( Void unused, String sql )
		{
			// This increment is not done under the lock that guards the registry.
			totalQueries++;
		}
	};

	private class InstrumentedStatementWrapper extends BeforeAndAfterExecutionStatementDecorator<Void>
	{
		// result sets are tracked under the inner statement that wrap( ResultSet, Statement ) gets
		private final Statement inner;

		public InstrumentedStatementWrapper( Statement inner )
		{
			super( inner, countingDecorator );
			this.inner = inner;
		}

		@Override
		public void close() throws SQLException
		{
			cleanupStatement( inner );

			super.close();
		}

	}

	/**
	 * Like InstrumentedStatementWrapper, this class and the callable one override close(),
	 * so closing them calls cleanupStatement.
	 */
	private class InstrumentedPreparedStatementWrapper extends BeforeAndAfterExecutionPreparedStatementDecorator<Void>
	{
		private final Statement inner;

		public InstrumentedPreparedStatementWrapper( PreparedStatement inner, String sql )
		{
			super( inner, sql, countingDecorator );
			this.inner = inner;
		}

		@Override
		public void close() throws SQLException
		{
			cleanupStatement( inner );

			super.close();
		}
	}

	private class InstrumentedCallableStatementWrapper extends BeforeAndAfterExecutionCallableStatementDecorator<Void>
	{
		private final Statement inner;

		public InstrumentedCallableStatementWrapper( CallableStatement inner, String sql )
		{
			super( inner, sql, countingDecorator );
			this.inner = inner;
		}

		@Override
		public void close() throws SQLException
		{
			cleanupStatement( inner );

			super.close();
		}
	}
}
