/*
 * Wraps a JDBC connection so that plain, prepared and callable statements produced through the
 * wrap hooks report their executions to a QueryExecutionMonitor, while result sets get only the
 * base wrapping. One decorator is shared by all three statement kinds. Before execution it
 * registers the query with the monitor and keeps the returned UUID with the start time. After
 * execution it hands both back so the monitor can measure the duration.
 */
package com.welvitro.database;

import com.welvitro.collections.Pair;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.Statement;
import java.util.UUID;

/**
 * A ConnectionWrapper implementation for monitoring queries.
 *
 * @see QueryExecutionMonitor
 *
 */
public class MonitoringConnectionWrapper extends ConnectionWrapper {

    private final QueryExecutionMonitor monitor;

    /**
     * The decorator keeps no fields of its own, so a single instance serves every wrapped
     * statement; the Pair returned by beforeExecute carries the per-call UUID and start time to
     * the matching afterExecute.
     */
    private final BeforeAndAfterExecutionDecorator<Pair<UUID,Long>> monitoringDecorator =
        new BeforeAndAfterExecutionDecorator<Pair<UUID, Long>>() {

            @Override
            public Pair<UUID, Long> beforeExecute(String sql) {
                // The same start time goes to the monitor now and again at finish, so a query
                // started at 1000 and finished at 3500 is reported as taking 2500 ms.
                long startTime = System.currentTimeMillis();
                UUID uuid = monitor.queryStarted(sql, startTime);
                return Pair.of(uuid, startTime);
            }

            @Override
            public void afterExecute(Pair<UUID, Long> uuidStartTime, String sql) {
                UUID uuid = uuidStartTime.getA();
                long startTime = uuidStartTime.getB();
                monitor.queryFinished(uuid, sql, startTime, System.currentTimeMillis());
            }
        };

    public MonitoringConnectionWrapper(QueryExecutionMonitor monitor, Connection inner) {
        super(inner);
        this.monitor = monitor;
    }

    @Override
    protected Statement wrap(Statement statement) {
        // super.wrap runs first, so the monitoring decorator sits outermost around whatever the
        // base wrapper returns.
        return new BeforeAndAfterExecutionStatementDecorator<Pair<UUID,Long>>(super.wrap(statement), monitoringDecorator);
    }

    @Override
    protected PreparedStatement wrap(PreparedStatement preparedStatement, String sql) {
        return new BeforeAndAfterExecutionPreparedStatementDecorator<Pair<UUID,Long>>(
                super.wrap(preparedStatement, sql), sql, monitoringDecorator);
    }

    @Override
    protected ResultSet wrap(ResultSet resultSet, Statement statement) {
        // Result sets are not timed; row reads are not counted as part of a query.
        return super.wrap(resultSet, statement);
    }

    @Override
    protected CallableStatement wrap(CallableStatement callableStatement, String sql) {
        return new BeforeAndAfterExecutionCallableStatementDecorator<Pair<UUID,Long>>(
                super.wrap(callableStatement, sql), sql, monitoringDecorator);
    }
}
