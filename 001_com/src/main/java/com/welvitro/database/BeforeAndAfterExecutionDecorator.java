/*
 * Callback pair; whatever beforeExecute returns is handed to afterExecute for that SQL.
 */
package com.welvitro.database;

public interface BeforeAndAfterExecutionDecorator<T> {
    T beforeExecute(final String sql);

    void afterExecute(final T t, final String sql);
}
