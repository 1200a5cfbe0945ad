/*
 * Wraps a JDBC connection so that each statement it creates is returned as a new anonymous
 * subclass of StatementWrapper, PreparedStatementWrapper or CallableStatementWrapper. Those
 * subclasses hand every result set from executeQuery or getResultSet to wrap(ResultSet,
 * Statement). Calls that create no statement go straight to the inner connection, and its value or
 * exception comes back unchanged. The wrapper statements name this object as their connection, so
 * code that walks from a statement back to its connection stays on the wrapped path. In this base
 * class wrap(ResultSet, Statement) returns its argument, so the result sets are the driver's own
 * until a subclass overrides it.
 */
package com.welvitro.database;

import java.io.InputStream;
import java.io.Reader;
import java.math.BigDecimal;
import java.net.URL;
import java.sql.Array;
import java.sql.Blob;
import java.sql.CallableStatement;
import java.sql.Clob;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.Date;
import java.sql.NClob;
import java.sql.ParameterMetaData;
import java.sql.PreparedStatement;
import java.sql.Ref;
import java.sql.ResultSet;
import java.sql.ResultSetMetaData;
import java.sql.RowId;
import java.sql.SQLClientInfoException;
import java.sql.SQLException;
import java.sql.SQLWarning;
import java.sql.SQLXML;
import java.sql.Savepoint;
import java.sql.Statement;
import java.sql.Struct;
import java.sql.Time;
import java.sql.Timestamp;
import java.util.Calendar;
import java.util.Map;
import java.util.Properties;
import java.util.concurrent.Executor;

/**
 * A connection that hands every call to the one it wraps. The statements it makes pass through the
 * wrap methods, and so do the result sets that those statements return, so that a subclass can
 * watch or decorate them.
 */
public class ConnectionWrapper implements Connection
{
	/**
	 * Target of every call; final and set once, so all statements of this wrapper come from one
	 * driver connection. A null given to the constructor is not checked and shows up as a
	 * NullPointerException on the first call.
	 */
	private final Connection inner;

	public ConnectionWrapper( Connection inner )
	{
		this.inner = inner;
	}

	/**
	 * @return the statement that this connection hands out for the given one
	 */
	protected Statement wrap( Statement statement )
	{
		// Each call builds a fresh anonymous subclass, so no two statements share a wrapper. Only
		// executeQuery, getResultSet and getConnection are changed; every other call runs as
		// StatementWrapper defines it.
		return new StatementWrapper( statement )
		{
			@Override
			public ResultSet executeQuery( String sql ) throws SQLException
			{
				// The result set goes to wrap together with this wrapper object, not the driver
				// statement, so an override sees the same statement the caller holds.
				return wrap( super.executeQuery( sql ), this );
			}

			@Override
			public ResultSet getResultSet() throws SQLException
			{
				// getResultSet yields null when the current result is an update count or there are
				// no more results; the base wrap(ResultSet, Statement) returns that null, and an
				// override receives it as well.
				return wrap( super.getResultSet(), this );
			}

			@Override
			public Connection getConnection()
			{
				// Returning the outer wrapper instead of the driver's connection means a caller
				// that asks a statement for its connection and creates more statements there gets
				// wrapped ones too.
				return ConnectionWrapper.this;
			}
		};
	}

	/**
	 * @return the prepared statement that this connection hands out for the given one
	 */
	protected PreparedStatement wrap( PreparedStatement preparedStatement, String sql )
	{
		// The base version does not read sql; it only picks the wrapper class. The one-argument
		// PreparedStatementWrapper constructor makes the prepared statement its own delegate.
		return new PreparedStatementWrapper( preparedStatement )
		{
			@Override
			public ResultSet executeQuery() throws SQLException
			{
				// The no-argument form runs the SQL given when the statement was prepared.
				// Overriding it as well as executeQuery(String) makes both forms route their
				// result through wrap.
				return wrap( super.executeQuery(), this );
			}

			@Override
			public ResultSet executeQuery( String sql ) throws SQLException
			{
				return wrap( super.executeQuery( sql ), this );
			}

			@Override
			public ResultSet getResultSet() throws SQLException
			{
				return wrap( super.getResultSet(), this );
			}

			@Override
			public Connection getConnection()
			{
				return ConnectionWrapper.this;
			}
		};
	}

	/**
	 * @return the callable statement that this connection hands out for the given one
	 */
	protected CallableStatement wrap( CallableStatement callableStatement, String sql )
	{
		// Built the same way as the prepared case, so callable statements also route their query
		// results through wrap and report this wrapper as their connection.
		return new CallableStatementWrapper( callableStatement )
		{
			@Override
			public ResultSet executeQuery() throws SQLException
			{
				return wrap( super.executeQuery(), this );
			}

			@Override
			public ResultSet executeQuery( String sql ) throws SQLException
			{
				return wrap( super.executeQuery( sql ), this );
			}

			@Override
			public ResultSet getResultSet() throws SQLException
			{
				return wrap( super.getResultSet(), this );
			}

			@Override
			public Connection getConnection()
			{
				return ConnectionWrapper.this;
			}
		};
	}

	/**
	 * @return the result set that a statement of this connection hands out for the given one
	 */
	protected ResultSet wrap( ResultSet resultSet, Statement statement )
	{
		// The base version passes its argument through unchanged, null included. statement is the
		// wrapper made by one of the methods above, so an override can return, for example, a
		// ResultSetWrapper that still knows which wrapper statement produced it.
		return resultSet;
	}

	@Override
	public void abort(Executor executor) throws SQLException
	{
		inner.abort(executor);
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		inner.clearWarnings();
	}

	@Override
	public void close() throws SQLException
	{
		// The only state this object holds is inner, so closing the inner connection is all there
		// is to release.
		inner.close();
	}

	@Override
	public void commit() throws SQLException
	{
		inner.commit();
	}

	@Override
	public Array createArrayOf(String typeName, Object[] elements) throws SQLException
	{
		return inner.createArrayOf(typeName, elements);
	}

	@Override
	public Blob createBlob() throws SQLException
	{
		return inner.createBlob();
	}

	@Override
	public Clob createClob() throws SQLException
	{
		return inner.createClob();
	}

	@Override
	public NClob createNClob() throws SQLException
	{
		return inner.createNClob();
	}

	@Override
	public SQLXML createSQLXML() throws SQLException
	{
		return inner.createSQLXML();
	}

	@Override
	public Statement createStatement() throws SQLException
	{
		// Each createStatement overload wraps the driver's statement; the int arguments for result
		// set type, concurrency and holdability reach the driver unchanged.
		return wrap(inner.createStatement());
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return wrap(inner.createStatement(resultSetType, resultSetConcurrency, resultSetHoldability));
	}

	@Override
	public Statement createStatement(int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return wrap(inner.createStatement(resultSetType, resultSetConcurrency));
	}

	@Override
	public Struct createStruct(String typeName, Object[] attributes) throws SQLException
	{
		return inner.createStruct(typeName, attributes);
	}

	@Override
	public boolean getAutoCommit() throws SQLException
	{
		return inner.getAutoCommit();
	}

	@Override
	public String getCatalog() throws SQLException
	{
		return inner.getCatalog();
	}

	@Override
	public Properties getClientInfo() throws SQLException
	{
		return inner.getClientInfo();
	}

	@Override
	public String getClientInfo(String name) throws SQLException
	{
		return inner.getClientInfo(name);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return inner.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
		// The driver's DatabaseMetaData is returned as is, so result sets from its methods are not
		// passed through wrap here.
		return inner.getMetaData();
	}

	@Override
	public int getNetworkTimeout() throws SQLException
	{
		return inner.getNetworkTimeout();
	}

	@Override
	public String getSchema() throws SQLException
	{
		return inner.getSchema();
	}

	@Override
	public int getTransactionIsolation() throws SQLException
	{
		return inner.getTransactionIsolation();
	}

	@Override
	public Map<String, Class<?>> getTypeMap() throws SQLException
	{
		return inner.getTypeMap();
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return inner.getWarnings();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return inner.isClosed();
	}

	@Override
	public boolean isReadOnly() throws SQLException
	{
		return inner.isReadOnly();
	}

	@Override
	public boolean isValid(int timeout) throws SQLException
	{
		return inner.isValid(timeout);
	}

	@Override
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// isWrapperFor and unwrap ask only the inner connection, so a request for
		// ConnectionWrapper itself is answered by the driver, not by this object.
		return inner.isWrapperFor(iface);
	}

	@Override
	public String nativeSQL(String sql) throws SQLException
	{
		return inner.nativeSQL(sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		// Every prepareCall overload passes sql both to the driver and to wrap, so the wrapper can
		// be built knowing the statement's text.
		return wrap(inner.prepareCall(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return wrap(inner.prepareCall(sql, resultSetType, resultSetConcurrency), sql);
	}

	@Override
	public CallableStatement prepareCall(String sql) throws SQLException
	{
		return wrap(inner.prepareCall(sql), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int[] columnIndexes) throws SQLException
	{
		return wrap(inner.prepareStatement(sql, columnIndexes), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, String[] columnNames) throws SQLException
	{
		return wrap(inner.prepareStatement(sql, columnNames), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency, int resultSetHoldability) throws SQLException
	{
		return wrap(inner.prepareStatement(sql, resultSetType, resultSetConcurrency, resultSetHoldability), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int resultSetType, int resultSetConcurrency) throws SQLException
	{
		return wrap(inner.prepareStatement(sql, resultSetType, resultSetConcurrency), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql, int autoGeneratedKeys) throws SQLException
	{
		return wrap(inner.prepareStatement(sql, autoGeneratedKeys), sql);
	}

	@Override
	public PreparedStatement prepareStatement(String sql) throws SQLException
	{
		return wrap(inner.prepareStatement(sql), sql);
	}

	@Override
	public void releaseSavepoint(Savepoint savepoint) throws SQLException
	{
		inner.releaseSavepoint(savepoint);
	}

	@Override
	public void rollback() throws SQLException
	{
		inner.rollback();
	}

	@Override
	public void rollback(Savepoint savepoint) throws SQLException
	{
		inner.rollback(savepoint);
	}

	@Override
	public void setAutoCommit(boolean autoCommit) throws SQLException
	{
		// Transaction state lives in the inner connection, and every wrapper statement runs on
		// that same connection, so commit, rollback and autocommit set here cover them all.
		inner.setAutoCommit(autoCommit);
	}

	@Override
	public void setCatalog(String catalog) throws SQLException
	{
		inner.setCatalog(catalog);
	}

	@Override
	public void setClientInfo(String name, String value) throws SQLClientInfoException
	{
		// The interface declares SQLClientInfoException here, so a failure surfaces as that
		// narrower type rather than a general SQLException.
		inner.setClientInfo(name, value);
	}

	@Override
	public void setClientInfo(Properties properties) throws SQLClientInfoException
	{
		inner.setClientInfo(properties);
	}

	@Override
	public void setHoldability(int holdability) throws SQLException
	{
		inner.setHoldability(holdability);
	}

	@Override
	public void setNetworkTimeout(Executor executor, int milliseconds) throws SQLException
	{
		inner.setNetworkTimeout(executor, milliseconds);
	}

	@Override
	public void setReadOnly(boolean readOnly) throws SQLException
	{
		inner.setReadOnly(readOnly);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		// The driver's Savepoint is returned unwrapped; that same object is what releaseSavepoint
		// and rollback(Savepoint) later hand back to inner.
		return inner.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String name) throws SQLException
	{
		return inner.setSavepoint(name);
	}

	@Override
	public void setSchema(String schema) throws SQLException
	{
		inner.setSchema(schema);
	}

	@Override
	public void setTransactionIsolation(int level) throws SQLException
	{
		inner.setTransactionIsolation(level);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> map) throws SQLException
	{
		inner.setTypeMap(map);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return inner.unwrap(iface);
	}
}
