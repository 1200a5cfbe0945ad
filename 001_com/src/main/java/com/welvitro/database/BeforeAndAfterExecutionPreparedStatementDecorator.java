package com.welvitro.database;

import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * Decorates a JDBC {@link PreparedStatement} and delegates all method calls to the wrapped statement,
 * calling the decorator before and after each execution of the prepared SQL.
 *
 * @param <T> The type of the class to hold local state of execute method.
 */
public class BeforeAndAfterExecutionPreparedStatementDecorator<T> extends PreparedStatementWrapper {

    private final String preparedSql;
    private final BeforeAndAfterExecutionDecorator<T> decorator;

    /**
     * @param inner The Statement to decorate.
     */
    public BeforeAndAfterExecutionPreparedStatementDecorator(PreparedStatement inner, String preparedSql, BeforeAndAfterExecutionDecorator<T> decorator) {
        // Statement-level calls with their own SQL report that SQL; the no-argument methods below
        // report preparedSql instead.
        super(inner, new BeforeAndAfterExecutionStatementDecorator(inner, decorator));
        this.preparedSql = preparedSql;
        this.decorator = decorator;
    }

    @Override
    public ResultSet executeQuery() throws SQLException {
        // beforeExecute sits outside the try: if it throws, nothing executes and afterExecute is
        // skipped. Otherwise afterExecute always runs, even when execution throws.
        final T t = this.decorator.beforeExecute(this.preparedSql);
        try {
            return super.executeQuery();
        } finally {
            this.decorator.afterExecute(t, this.preparedSql);
        }
    }

    @Override
    public int executeUpdate() throws SQLException {
        final T t = this.decorator.beforeExecute(this.preparedSql);
        try {
            return super.executeUpdate();
        } finally {
            this.decorator.afterExecute(t, this.preparedSql);
        }
    }

    @Override
    public boolean execute() throws SQLException {
        final T t = this.decorator.beforeExecute(this.preparedSql);
        try {
            return super.execute();
        } finally {
            this.decorator.afterExecute(t, this.preparedSql);
        }
    }

    @Override
    public int[] executeBatch() throws SQLException {
        // A batch is reported once, under the prepared SQL, not once per added parameter set.
        final T t = this.decorator.beforeExecute(this.preparedSql);
        try {
            return super.executeBatch();
        } finally {
            this.decorator.afterExecute(t, this.preparedSql);
        }
    }

}
