/*
 * Wraps a JDBC connection to count executed statements and rows read. Every statement kind is
 * wrapped in a decorator whose shared countingDecorator raises totalQueries after each execution.
 * Every result set is wrapped to track the furthest row reached and is registered in a multimap
 * under its statement. Closing a result set unregisters it and adds its rows to totalRowsRead.
 * Closing a statement first closes its registered result sets, and closing the connection closes
 * every one still open before closing the inner connection. The wrapper's own monitor guards the
 * multimap and the row total.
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
import java.util.Collection;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

/**
 * A ConnectionWrapper implementation for instrumenting (tracing) statements.
 *
 *
 */
public class TracingConnectionWrapper extends ConnectionWrapper {
    private static final Log LOG = LogFactory.getLog(TracingConnectionWrapper.class);

    /**
     * Created on the first result set; while it is null no result set has been registered, and the
     * close paths return early.
     */
    private Multimap<Statement, ResultSet> openResultSets = null;

    /**
     * Counts executions across all statements of this connection; read it after use, since nothing
     * resets it.
     */
    private int totalQueries = 0;
    private int totalRowsRead = 0;

    public TracingConnectionWrapper(Connection inner) {
        super(inner);
    }

    public int getTotalQueries() {
        return totalQueries;
    }

    public int getTotalRowsRead() {
        return totalRowsRead;
    }

    @Override
    protected Statement wrap(Statement statement) {
        return new InstrumentedStatementWrapper(super.wrap(statement));
    }

    @Override
    protected PreparedStatement wrap(PreparedStatement preparedStatement, String sql) {
        return new InstrumentedPreparedStatementWrapper(super.wrap(preparedStatement, sql), sql);
    }

    @Override
    protected CallableStatement wrap(CallableStatement callableStatement, String sql) {
        return new InstrumentedCallableStatementWrapper(super.wrap(callableStatement, sql), sql);
    }

    @SuppressWarnings("synthetic-access")
	@Override
    protected ResultSet wrap(ResultSet resultSet, final Statement statement) {
        // The base wrapping is applied first; the counting wrapper around it is what gets
        // registered and returned, so the close handler can remove itself by identity.
        ResultSet wrapped = super.wrap(resultSet, statement);
        wrapped =  new ResultSetWrapper(wrapped) {
            private int rowsRead = 0;
            // index follows cursor moves made through next and previous; rowsRead keeps the
            // highest position at which next returned true.
            private int index = 0;

            public boolean next() throws SQLException
            {
                boolean next = super.next();

                // This is pretty weak code as it assumes we are only iterating in one
                // direction - it is just a best effort
                index++;

                // For three rows, next returns true at index 1, 2 and 3, so rowsRead becomes 3;
                // the fourth call returns false at index 4 and is not counted.
                if(next) {
                    rowsRead = Math.max(rowsRead, index);
                }

                return next;
            }

            public boolean previous() throws SQLException
            {
                boolean previous = super.previous();
                // Moving back lowers index, so stepping forward again over the same rows does not
                // raise rowsRead.
                index--;
                return previous;
            }

            public void close() throws SQLException
            {
                // The inner close runs first; if it throws, the result set stays registered and
                // its rows are not added.
                super.close();
                synchronized (TracingConnectionWrapper.this)
                {
                    if(openResultSets == null) {
                        return;
                    }
                    // remove succeeds only the first time, so closing a result set twice adds its
                    // rows only once.
                    if(openResultSets.remove(statement, this)) {
                        if(LOG.isTraceEnabled()) {
                            LOG.trace("Read " + rowsRead + " rows from database");
                        }
                        totalRowsRead += rowsRead;
                    }
                }
            }
        };

        // This lock is the same object the close handler synchronizes on through
        // TracingConnectionWrapper.this.
        synchronized (this) {
            if(openResultSets == null) {
                openResultSets = HashMultimap.create();
            }
            openResultSets.put(statement, wrapped);
        }
        return wrapped;
    }

    @SuppressWarnings("synthetic-access")
	@Override
    public void close() throws SQLException {
    	// Each result set's close re-enters this same lock, which is allowed because Java monitors
    	// are reentrant.
    	synchronized (this) {
    		if (openResultSets != null) {
    	        // Make a copy to avoid ConcurrentModificationException as the close() method removes from the multimap too
    			Multimap<Statement, ResultSet> openResultSetsCopy = HashMultimap.create(openResultSets);
    			for (ResultSet s : openResultSetsCopy.values()) {
    				s.close();
    			}
    			// The rows are already counted by each close; clear also drops any entries whose
    			// close threw before removing them.
    			openResultSets.clear();
    		}
    	}
    	
    	// The inner connection is closed only after its result sets have been closed and counted.
    	super.close();
        
        if(LOG.isTraceEnabled()) {
            LOG.trace("Closed connection after " + totalQueries + " queries, read " + totalRowsRead + " rows");
        }
    }

    /**
     * Closes only the result sets registered under the given statement; each close removes itself
     * and adds its rows.
     */
    @SuppressWarnings("synthetic-access")
	private void cleanupStatement(Statement statement) throws SQLException {
    	synchronized (this) {
            if(openResultSets == null) {
                return;
            }
            // Closing a result set removes it from openResultSets and adds its rows, so iterate
            // over a copy.
            Collection<ResultSet> statements = new ArrayList<ResultSet>(openResultSets.get(statement));
            for(ResultSet s : statements) {
                s.close();
            }
    	}
    }

    /**
     * One instance is shared by every statement wrapper; it passes no value between calls and
     * counts only in afterExecute.
     */
    private final BeforeAndAfterExecutionDecorator<Void> countingDecorator = new BeforeAndAfterExecutionDecorator<Void>() {
        @Override
        public Void beforeExecute(String sql) {
            return null;
        }

        @SuppressWarnings("synthetic-access")
		@Override
        public void afterExecute(Void unused, String sql) {
            totalQueries++;
        }
    };

    private class InstrumentedStatementWrapper extends BeforeAndAfterExecutionStatementDecorator<Void> {

        // The statement that result sets are registered under: wrap(ResultSet, Statement) gets
        // this inner wrapper, not the decorator.
        private final Statement inner;

        /**
         * inner is the base-wrapped statement, the same object passed on to wrap(ResultSet,
         * Statement), so it matches the multimap key.
         */
        public InstrumentedStatementWrapper(Statement inner) {
    		super(inner, countingDecorator);
            this.inner = inner;
    	}

        @Override
        public void close() throws SQLException {
            // Result sets are closed and counted before the statement itself is closed.
            cleanupStatement(inner);
            super.close();
        }
    }

    private class InstrumentedPreparedStatementWrapper extends BeforeAndAfterExecutionPreparedStatementDecorator<Void> {

        /**
         * Same lookup key as in the plain statement wrapper.
         */
        private final Statement inner;

        public InstrumentedPreparedStatementWrapper(PreparedStatement inner, String sql) {
    		super(inner, sql, countingDecorator);
            this.inner = inner;
    	}

        @Override
        public void close() throws SQLException {
            // Result sets are closed and counted before the prepared statement itself is closed.
            cleanupStatement(inner);
            super.close();
        }
    }

    private class InstrumentedCallableStatementWrapper extends BeforeAndAfterExecutionCallableStatementDecorator<Void> {

        /**
         * Same lookup key as in the plain statement wrapper.
         */
        private final Statement inner;

        public InstrumentedCallableStatementWrapper(CallableStatement inner, String sql) {
            super(inner, sql, countingDecorator);
            this.inner = inner;
        }

        @Override
        public void close() throws SQLException {
            // Result sets are closed and counted before the callable statement itself is closed.
            cleanupStatement(inner);
            super.close();
        }
    }
}
