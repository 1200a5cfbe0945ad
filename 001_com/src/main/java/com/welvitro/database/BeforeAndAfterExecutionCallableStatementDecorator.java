package com.welvitro.database;

import java.sql.CallableStatement;

/**
 * Convenience class built on {@link BeforeAndAfterExecutionPreparedStatementDecorator}. Delegates to an existing
 * CallableStatement, running the decorator before and after each execution of the prepared SQL.
 *
 * @param <T> The type of the class to hold local state of execute method.
 */
public class BeforeAndAfterExecutionCallableStatementDecorator<T> extends CallableStatementWrapper {
    /**
     * @param inner The Statement to decorate.
     */
    public BeforeAndAfterExecutionCallableStatementDecorator(CallableStatement inner, String preparedSql, BeforeAndAfterExecutionDecorator<T> decorator) {
        // Both arguments wrap the same inner statement; the second one is what runs the decorator
        // around executions of the prepared SQL.
        super(inner, new BeforeAndAfterExecutionPreparedStatementDecorator(inner, preparedSql, decorator));
    }
}
