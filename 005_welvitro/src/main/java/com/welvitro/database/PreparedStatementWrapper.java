/*
 * Wraps a JDBC prepared statement so that parameter binding and the no-argument execute calls go
 * to one object, while the calls inherited from StatementWrapper go to the delegate given to its
 * constructor. With the one-argument constructor the two are the same statement, which is how
 * ConnectionWrapper builds it. With the two-argument one, a decorated plain statement can stand in
 * front of the Statement calls while bound parameters stay on the real prepared statement. Each
 * method here forwards its arguments unchanged and returns the inner value as is; subclasses
 * override what they want to watch.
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
 * A prepared statement that hands every call to the one it wraps. The calls that any statement has
 * go to the statement given as delegate, so a decorated plain statement can stand in for them;
 * the calls of prepared statements alone go to the wrapped prepared statement.
 */
public class PreparedStatementWrapper extends StatementWrapper implements PreparedStatement
{
	/**
	 * Receives every call that PreparedStatement declares; it may or may not be the same object as
	 * the delegate held by StatementWrapper.
	 */
	private final PreparedStatement inner;

	public PreparedStatementWrapper( PreparedStatement inner )
	{
		// The prepared statement serves as its own delegate, so Statement and PreparedStatement
		// calls alike reach the same driver object.
		this( inner, inner );
	}

	public PreparedStatementWrapper( PreparedStatement inner, Statement delegate )
	{
		// Java requires the superclass call first, so StatementWrapper receives the delegate
		// before inner is assigned on the next line.
		super( delegate );
		this.inner = inner;
	}

	@Override
	public void addBatch() throws SQLException
	{
		// This no-argument form adds the current parameter values to inner's batch;
		// addBatch(String) is not overridden here and comes from StatementWrapper.
		inner.addBatch();
	}

	@Override
	public void clearParameters() throws SQLException
	{
		// Bound values stay in force for repeated executions until they are replaced or cleared
		// here.
		inner.clearParameters();
	}

	@Override
	public boolean execute() throws SQLException
	{
		// execute, executeQuery and executeUpdate go to inner, not to the delegate, so a decorated
		// delegate sees none of these runs.
		return inner.execute();
	}

	@Override
	public ResultSet executeQuery() throws SQLException
	{
		// The driver's result set comes back unwrapped here; wrapping is added by the anonymous
		// subclass in ConnectionWrapper.
		return inner.executeQuery();
	}

	@Override
	public int executeUpdate() throws SQLException
	{
		return inner.executeUpdate();
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		// Describes the columns the query would return; JDBC lets a driver return null here when
		// it cannot tell without running the statement.
		return inner.getMetaData();
	}

	@Override
	public ParameterMetaData getParameterMetaData() throws SQLException
	{
		// Describes the parameter markers; indexes in the calls below refer to these markers.
		return inner.getParameterMetaData();
	}

	@Override
	public void setArray(int parameterIndex, Array x) throws SQLException
	{
		// parameterIndex is 1-based as JDBC defines and is passed unchanged, so an index out of
		// range is reported by the driver, not here.
		inner.setArray(parameterIndex, x);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		// The int and long length overloads are forwarded as they are, so each reaches the driver
		// overload of the same type instead of being widened.
		inner.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		inner.setAsciiStream(parameterIndex, x, length);
	}

	@Override
	public void setAsciiStream(int parameterIndex, InputStream x) throws SQLException
	{
		// With no length the driver reads the stream to its end; the caller must keep the stream
		// open until the statement has executed.
		inner.setAsciiStream(parameterIndex, x);
	}

	@Override
	public void setBigDecimal(int parameterIndex, BigDecimal x) throws SQLException
	{
		inner.setBigDecimal(parameterIndex, x);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		inner.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x, long length) throws SQLException
	{
		inner.setBinaryStream(parameterIndex, x, length);
	}

	@Override
	public void setBinaryStream(int parameterIndex, InputStream x) throws SQLException
	{
		inner.setBinaryStream(parameterIndex, x);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream, long length) throws SQLException
	{
		// The stream form lets the driver build the BLOB from bytes; length tells it how many to
		// read.
		inner.setBlob(parameterIndex, inputStream, length);
	}

	@Override
	public void setBlob(int parameterIndex, InputStream inputStream) throws SQLException
	{
		inner.setBlob(parameterIndex, inputStream);
	}

	@Override
	public void setBlob(int parameterIndex, Blob x) throws SQLException
	{
		inner.setBlob(parameterIndex, x);
	}

	@Override
	public void setBoolean(int parameterIndex, boolean x) throws SQLException
	{
		inner.setBoolean(parameterIndex, x);
	}

	@Override
	public void setByte(int parameterIndex, byte x) throws SQLException
	{
		inner.setByte(parameterIndex, x);
	}

	@Override
	public void setBytes(int parameterIndex, byte[] x) throws SQLException
	{
		inner.setBytes(parameterIndex, x);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, int length) throws SQLException
	{
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader, long length) throws SQLException
	{
		inner.setCharacterStream(parameterIndex, reader, length);
	}

	@Override
	public void setCharacterStream(int parameterIndex, Reader reader) throws SQLException
	{
		inner.setCharacterStream(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		inner.setClob(parameterIndex, reader, length);
	}

	@Override
	public void setClob(int parameterIndex, Reader reader) throws SQLException
	{
		inner.setClob(parameterIndex, reader);
	}

	@Override
	public void setClob(int parameterIndex, Clob x) throws SQLException
	{
		inner.setClob(parameterIndex, x);
	}

	@Override
	public void setDate(int parameterIndex, Date x, Calendar cal) throws SQLException
	{
		// The Calendar gives the time zone the driver uses to build the SQL value; the form
		// without it uses the JVM default zone.
		inner.setDate(parameterIndex, x, cal);
	}

	@Override
	public void setDate(int parameterIndex, Date x) throws SQLException
	{
		inner.setDate(parameterIndex, x);
	}

	@Override
	public void setDouble(int parameterIndex, double x) throws SQLException
	{
		inner.setDouble(parameterIndex, x);
	}

	@Override
	public void setFloat(int parameterIndex, float x) throws SQLException
	{
		inner.setFloat(parameterIndex, x);
	}

	@Override
	public void setInt(int parameterIndex, int x) throws SQLException
	{
		inner.setInt(parameterIndex, x);
	}

	@Override
	public void setLong(int parameterIndex, long x) throws SQLException
	{
		inner.setLong(parameterIndex, x);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value, long length) throws SQLException
	{
		inner.setNCharacterStream(parameterIndex, value, length);
	}

	@Override
	public void setNCharacterStream(int parameterIndex, Reader value) throws SQLException
	{
		inner.setNCharacterStream(parameterIndex, value);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader, long length) throws SQLException
	{
		inner.setNClob(parameterIndex, reader, length);
	}

	@Override
	public void setNClob(int parameterIndex, Reader reader) throws SQLException
	{
		inner.setNClob(parameterIndex, reader);
	}

	@Override
	public void setNClob(int parameterIndex, NClob value) throws SQLException
	{
		inner.setNClob(parameterIndex, value);
	}

	@Override
	public void setNString(int parameterIndex, String value) throws SQLException
	{
		inner.setNString(parameterIndex, value);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		// typeName names a user-defined or REF type for drivers that need it; sqlType is a
		// java.sql.Types constant.
		inner.setNull(parameterIndex, sqlType, typeName);
	}

	@Override
	public void setNull(int parameterIndex, int sqlType) throws SQLException
	{
		inner.setNull(parameterIndex, sqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType, int scaleOrLength) throws SQLException
	{
		// For DECIMAL and NUMERIC, scaleOrLength is the number of digits after the point; for
		// streams and readers it is the length.
		inner.setObject(parameterIndex, x, targetSqlType, scaleOrLength);
	}

	@Override
	public void setObject(int parameterIndex, Object x, int targetSqlType) throws SQLException
	{
		inner.setObject(parameterIndex, x, targetSqlType);
	}

	@Override
	public void setObject(int parameterIndex, Object x) throws SQLException
	{
		// Without a target type the driver picks the SQL type from the Java class of x.
		inner.setObject(parameterIndex, x);
	}

	@Override
	public void setRef(int parameterIndex, Ref x) throws SQLException
	{
		inner.setRef(parameterIndex, x);
	}

	@Override
	public void setRowId(int parameterIndex, RowId x) throws SQLException
	{
		inner.setRowId(parameterIndex, x);
	}

	@Override
	public void setSQLXML(int parameterIndex, SQLXML xmlObject) throws SQLException
	{
		inner.setSQLXML(parameterIndex, xmlObject);
	}

	@Override
	public void setShort(int parameterIndex, short x) throws SQLException
	{
		inner.setShort(parameterIndex, x);
	}

	@Override
	public void setString(int parameterIndex, String x) throws SQLException
	{
		inner.setString(parameterIndex, x);
	}

	@Override
	public void setTime(int parameterIndex, Time x, Calendar cal) throws SQLException
	{
		inner.setTime(parameterIndex, x, cal);
	}

	@Override
	public void setTime(int parameterIndex, Time x) throws SQLException
	{
		inner.setTime(parameterIndex, x);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x, Calendar cal) throws SQLException
	{
		// As with setDate, the Calendar supplies the time zone for building the timestamp.
		inner.setTimestamp(parameterIndex, x, cal);
	}

	@Override
	public void setTimestamp(int parameterIndex, Timestamp x) throws SQLException
	{
		inner.setTimestamp(parameterIndex, x);
	}

	@Override
	public void setURL(int parameterIndex, URL x) throws SQLException
	{
		inner.setURL(parameterIndex, x);
	}

	@Deprecated
	@Override
	public void setUnicodeStream(int parameterIndex, InputStream x, int length) throws SQLException
	{
		// Marked deprecated to match the PreparedStatement method it overrides; it is still
		// forwarded like the rest.
		inner.setUnicodeStream(parameterIndex, x, length);
	}
}
