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
		return new StatementWrapper( statement )
		{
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
	 * @return the prepared statement that this connection hands out for the given one
	 */
	protected PreparedStatement wrap( PreparedStatement preparedStatement, String sql )
	{
		return new PreparedStatementWrapper( preparedStatement )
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
	 * @return the callable statement that this connection hands out for the given one
	 */
	protected CallableStatement wrap( CallableStatement callableStatement, String sql )
	{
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
		return resultSet;
	}

	@Override
	public void abort(Executor arg0) throws SQLException
	{
		inner.abort(arg0);
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		inner.clearWarnings();
	}

	@Override
	public void close() throws SQLException
	{
		inner.close();
	}

	@Override
	public void commit() throws SQLException
	{
		inner.commit();
	}

	@Override
	public Array createArrayOf(String arg0, Object[] arg1) throws SQLException
	{
		return inner.createArrayOf(arg0, arg1);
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
		return wrap(inner.createStatement());
	}

	@Override
	public Statement createStatement(int arg0, int arg1, int arg2) throws SQLException
	{
		return wrap(inner.createStatement(arg0, arg1, arg2));
	}

	@Override
	public Statement createStatement(int arg0, int arg1) throws SQLException
	{
		return wrap(inner.createStatement(arg0, arg1));
	}

	@Override
	public Struct createStruct(String arg0, Object[] arg1) throws SQLException
	{
		return inner.createStruct(arg0, arg1);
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
	public String getClientInfo(String arg0) throws SQLException
	{
		return inner.getClientInfo(arg0);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		return inner.getHoldability();
	}

	@Override
	public DatabaseMetaData getMetaData() throws SQLException
	{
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
	public boolean isValid(int arg0) throws SQLException
	{
		return inner.isValid(arg0);
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException
	{
		return inner.isWrapperFor(arg0);
	}

	@Override
	public String nativeSQL(String arg0) throws SQLException
	{
		return inner.nativeSQL(arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2, int arg3) throws SQLException
	{
		return wrap(inner.prepareCall(arg0, arg1, arg2, arg3), arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0, int arg1, int arg2) throws SQLException
	{
		return wrap(inner.prepareCall(arg0, arg1, arg2), arg0);
	}

	@Override
	public CallableStatement prepareCall(String arg0) throws SQLException
	{
		return wrap(inner.prepareCall(arg0), arg0);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int[] arg1) throws SQLException
	{
		return wrap(inner.prepareStatement(arg0, arg1), arg0);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, String[] arg1) throws SQLException
	{
		return wrap(inner.prepareStatement(arg0, arg1), arg0);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2, int arg3) throws SQLException
	{
		return wrap(inner.prepareStatement(arg0, arg1, arg2, arg3), arg0);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1, int arg2) throws SQLException
	{
		return wrap(inner.prepareStatement(arg0, arg1, arg2), arg0);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0, int arg1) throws SQLException
	{
		return wrap(inner.prepareStatement(arg0, arg1), arg0);
	}

	@Override
	public PreparedStatement prepareStatement(String arg0) throws SQLException
	{
		return wrap(inner.prepareStatement(arg0), arg0);
	}

	@Override
	public void releaseSavepoint(Savepoint arg0) throws SQLException
	{
		inner.releaseSavepoint(arg0);
	}

	@Override
	public void rollback() throws SQLException
	{
		inner.rollback();
	}

	@Override
	public void rollback(Savepoint arg0) throws SQLException
	{
		inner.rollback(arg0);
	}

	@Override
	public void setAutoCommit(boolean arg0) throws SQLException
	{
		inner.setAutoCommit(arg0);
	}

	@Override
	public void setCatalog(String arg0) throws SQLException
	{
		inner.setCatalog(arg0);
	}

	@Override
	public void setClientInfo(String arg0, String arg1) throws SQLClientInfoException
	{
		inner.setClientInfo(arg0, arg1);
	}

	@Override
	public void setClientInfo(Properties arg0) throws SQLClientInfoException
	{
		inner.setClientInfo(arg0);
	}

	@Override
	public void setHoldability(int arg0) throws SQLException
	{
		inner.setHoldability(arg0);
	}

	@Override
	public void setNetworkTimeout(Executor arg0, int arg1) throws SQLException
	{
		inner.setNetworkTimeout(arg0, arg1);
	}

	@Override
	public void setReadOnly(boolean arg0) throws SQLException
	{
		inner.setReadOnly(arg0);
	}

	@Override
	public Savepoint setSavepoint() throws SQLException
	{
		return inner.setSavepoint();
	}

	@Override
	public Savepoint setSavepoint(String arg0) throws SQLException
	{
		return inner.setSavepoint(arg0);
	}

	@Override
	public void setSchema(String arg0) throws SQLException
	{
		inner.setSchema(arg0);
	}

	@Override
	public void setTransactionIsolation(int arg0) throws SQLException
	{
		inner.setTransactionIsolation(arg0);
	}

	@Override
	public void setTypeMap(Map<String, Class<?>> arg0) throws SQLException
	{
		inner.setTypeMap(arg0);
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException
	{
		return inner.unwrap(arg0);
	}
}
