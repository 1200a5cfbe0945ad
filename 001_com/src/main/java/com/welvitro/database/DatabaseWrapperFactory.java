/*
 * Returns statements whose getConnection reports a connection chosen by the caller. Each wrap
 * overload builds an anonymous subclass of the matching wrapper around the statement and overrides
 * only getConnection, which returns the captured conn parameter.
 */
package com.welvitro.database;

import java.sql.CallableStatement;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;

/**
 * Wraps statements so that their getConnection() returns the given Connection
 * rather than the one reported by the underlying statement.
 */
public class DatabaseWrapperFactory
{
	/**
	 * Whatever conn is passed, even null, is returned as it is on every getConnection call.
	 */
	public Statement wrap(final Connection conn, Statement statement)
	{
		return new StatementWrapper(statement)
		{
			@Override
			public Connection getConnection() throws SQLException
			{
				return conn;
			}
		};
	}

	public PreparedStatement wrap(final Connection conn, PreparedStatement preparedStatement)
	{
		return new PreparedStatementWrapper(preparedStatement)
		{
			@Override
			public Connection getConnection() throws SQLException
			{
				return conn;
			}
		};
	}

	public CallableStatement wrap(final Connection conn, CallableStatement callableStatement)
	{
		return new CallableStatementWrapper(callableStatement)
		{
			@Override
			public Connection getConnection() throws SQLException
			{
				return conn;
			}
		};
	}
}
