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
 * A callable statement that hands every call to the one it wraps. The calls that prepared
 * statements have go to the prepared statement given as delegate; the calls of callable statements
 * alone go to the wrapped callable statement.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement
{
	private final CallableStatement inner;

	public CallableStatementWrapper( CallableStatement inner )
	{
		this( inner, inner );
	}

	public CallableStatementWrapper( CallableStatement inner, PreparedStatement delegate )
	{
		super( delegate );
		this.inner = inner;
	}

	@Override
	public Array getArray(String arg0) throws SQLException
	{
		return inner.getArray(arg0);
	}

	@Override
	public Array getArray(int arg0) throws SQLException
	{
		return inner.getArray(arg0);
	}

	@Override
	public BigDecimal getBigDecimal(String arg0) throws SQLException
	{
		return inner.getBigDecimal(arg0);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int arg0, int arg1) throws SQLException
	{
		return inner.getBigDecimal(arg0, arg1);
	}

	@Override
	public BigDecimal getBigDecimal(int arg0) throws SQLException
	{
		return inner.getBigDecimal(arg0);
	}

	@Override
	public Blob getBlob(String arg0) throws SQLException
	{
		return inner.getBlob(arg0);
	}

	@Override
	public Blob getBlob(int arg0) throws SQLException
	{
		return inner.getBlob(arg0);
	}

	@Override
	public boolean getBoolean(String arg0) throws SQLException
	{
		return inner.getBoolean(arg0);
	}

	@Override
	public boolean getBoolean(int arg0) throws SQLException
	{
		return inner.getBoolean(arg0);
	}

	@Override
	public byte getByte(String arg0) throws SQLException
	{
		return inner.getByte(arg0);
	}

	@Override
	public byte getByte(int arg0) throws SQLException
	{
		return inner.getByte(arg0);
	}

	@Override
	public byte[] getBytes(String arg0) throws SQLException
	{
		return inner.getBytes(arg0);
	}

	@Override
	public byte[] getBytes(int arg0) throws SQLException
	{
		return inner.getBytes(arg0);
	}

	@Override
	public Reader getCharacterStream(String arg0) throws SQLException
	{
		return inner.getCharacterStream(arg0);
	}

	@Override
	public Reader getCharacterStream(int arg0) throws SQLException
	{
		return inner.getCharacterStream(arg0);
	}

	@Override
	public Clob getClob(String arg0) throws SQLException
	{
		return inner.getClob(arg0);
	}

	@Override
	public Clob getClob(int arg0) throws SQLException
	{
		return inner.getClob(arg0);
	}

	@Override
	public Date getDate(String arg0, Calendar arg1) throws SQLException
	{
		return inner.getDate(arg0, arg1);
	}

	@Override
	public Date getDate(String arg0) throws SQLException
	{
		return inner.getDate(arg0);
	}

	@Override
	public Date getDate(int arg0, Calendar arg1) throws SQLException
	{
		return inner.getDate(arg0, arg1);
	}

	@Override
	public Date getDate(int arg0) throws SQLException
	{
		return inner.getDate(arg0);
	}

	@Override
	public double getDouble(String arg0) throws SQLException
	{
		return inner.getDouble(arg0);
	}

	@Override
	public double getDouble(int arg0) throws SQLException
	{
		return inner.getDouble(arg0);
	}

	@Override
	public float getFloat(String arg0) throws SQLException
	{
		return inner.getFloat(arg0);
	}

	@Override
	public float getFloat(int arg0) throws SQLException
	{
		return inner.getFloat(arg0);
	}

	@Override
	public int getInt(String arg0) throws SQLException
	{
		return inner.getInt(arg0);
	}

	@Override
	public int getInt(int arg0) throws SQLException
	{
		return inner.getInt(arg0);
	}

	@Override
	public long getLong(String arg0) throws SQLException
	{
		return inner.getLong(arg0);
	}

	@Override
	public long getLong(int arg0) throws SQLException
	{
		return inner.getLong(arg0);
	}

	@Override
	public Reader getNCharacterStream(String arg0) throws SQLException
	{
		return inner.getNCharacterStream(arg0);
	}

	@Override
	public Reader getNCharacterStream(int arg0) throws SQLException
	{
		return inner.getNCharacterStream(arg0);
	}

	@Override
	public NClob getNClob(String arg0) throws SQLException
	{
		return inner.getNClob(arg0);
	}

	@Override
	public NClob getNClob(int arg0) throws SQLException
	{
		return inner.getNClob(arg0);
	}

	@Override
	public String getNString(String arg0) throws SQLException
	{
		return inner.getNString(arg0);
	}

	@Override
	public String getNString(int arg0) throws SQLException
	{
		return inner.getNString(arg0);
	}

	@Override
	public <T> T getObject(String arg0, Class<T> arg1) throws SQLException
	{
		return inner.getObject(arg0, arg1);
	}

	@Override
	public Object getObject(String arg0, Map<String, Class<?>> arg1) throws SQLException
	{
		return inner.getObject(arg0, arg1);
	}

	@Override
	public Object getObject(String arg0) throws SQLException
	{
		return inner.getObject(arg0);
	}

	@Override
	public <T> T getObject(int arg0, Class<T> arg1) throws SQLException
	{
		return inner.getObject(arg0, arg1);
	}

	@Override
	public Object getObject(int arg0, Map<String, Class<?>> arg1) throws SQLException
	{
		return inner.getObject(arg0, arg1);
	}

	@Override
	public Object getObject(int arg0) throws SQLException
	{
		return inner.getObject(arg0);
	}

	@Override
	public Ref getRef(String arg0) throws SQLException
	{
		return inner.getRef(arg0);
	}

	@Override
	public Ref getRef(int arg0) throws SQLException
	{
		return inner.getRef(arg0);
	}

	@Override
	public RowId getRowId(String arg0) throws SQLException
	{
		return inner.getRowId(arg0);
	}

	@Override
	public RowId getRowId(int arg0) throws SQLException
	{
		return inner.getRowId(arg0);
	}

	@Override
	public SQLXML getSQLXML(String arg0) throws SQLException
	{
		return inner.getSQLXML(arg0);
	}

	@Override
	public SQLXML getSQLXML(int arg0) throws SQLException
	{
		return inner.getSQLXML(arg0);
	}

	@Override
	public short getShort(String arg0) throws SQLException
	{
		return inner.getShort(arg0);
	}

	@Override
	public short getShort(int arg0) throws SQLException
	{
		return inner.getShort(arg0);
	}

	@Override
	public String getString(String arg0) throws SQLException
	{
		return inner.getString(arg0);
	}

	@Override
	public String getString(int arg0) throws SQLException
	{
		return inner.getString(arg0);
	}

	@Override
	public Time getTime(String arg0, Calendar arg1) throws SQLException
	{
		return inner.getTime(arg0, arg1);
	}

	@Override
	public Time getTime(String arg0) throws SQLException
	{
		return inner.getTime(arg0);
	}

	@Override
	public Time getTime(int arg0, Calendar arg1) throws SQLException
	{
		return inner.getTime(arg0, arg1);
	}

	@Override
	public Time getTime(int arg0) throws SQLException
	{
		return inner.getTime(arg0);
	}

	@Override
	public Timestamp getTimestamp(String arg0, Calendar arg1) throws SQLException
	{
		return inner.getTimestamp(arg0, arg1);
	}

	@Override
	public Timestamp getTimestamp(String arg0) throws SQLException
	{
		return inner.getTimestamp(arg0);
	}

	@Override
	public Timestamp getTimestamp(int arg0, Calendar arg1) throws SQLException
	{
		return inner.getTimestamp(arg0, arg1);
	}

	@Override
	public Timestamp getTimestamp(int arg0) throws SQLException
	{
		return inner.getTimestamp(arg0);
	}

	@Override
	public URL getURL(String arg0) throws SQLException
	{
		return inner.getURL(arg0);
	}

	@Override
	public URL getURL(int arg0) throws SQLException
	{
		return inner.getURL(arg0);
	}

	@Override
	public void registerOutParameter(String arg0, int arg1, String arg2) throws SQLException
	{
		inner.registerOutParameter(arg0, arg1, arg2);
	}

	@Override
	public void registerOutParameter(String arg0, int arg1, int arg2) throws SQLException
	{
		inner.registerOutParameter(arg0, arg1, arg2);
	}

	@Override
	public void registerOutParameter(String arg0, int arg1) throws SQLException
	{
		inner.registerOutParameter(arg0, arg1);
	}

	@Override
	public void registerOutParameter(int arg0, int arg1, String arg2) throws SQLException
	{
		inner.registerOutParameter(arg0, arg1, arg2);
	}

	@Override
	public void registerOutParameter(int arg0, int arg1, int arg2) throws SQLException
	{
		inner.registerOutParameter(arg0, arg1, arg2);
	}

	@Override
	public void registerOutParameter(int arg0, int arg1) throws SQLException
	{
		inner.registerOutParameter(arg0, arg1);
	}

	@Override
	public void setAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException
	{
		inner.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.setAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void setAsciiStream(String arg0, InputStream arg1) throws SQLException
	{
		inner.setAsciiStream(arg0, arg1);
	}

	@Override
	public void setBigDecimal(String arg0, BigDecimal arg1) throws SQLException
	{
		inner.setBigDecimal(arg0, arg1);
	}

	@Override
	public void setBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException
	{
		inner.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.setBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void setBinaryStream(String arg0, InputStream arg1) throws SQLException
	{
		inner.setBinaryStream(arg0, arg1);
	}

	@Override
	public void setBlob(String arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.setBlob(arg0, arg1, arg2);
	}

	@Override
	public void setBlob(String arg0, InputStream arg1) throws SQLException
	{
		inner.setBlob(arg0, arg1);
	}

	@Override
	public void setBlob(String arg0, Blob arg1) throws SQLException
	{
		inner.setBlob(arg0, arg1);
	}

	@Override
	public void setBoolean(String arg0, boolean arg1) throws SQLException
	{
		inner.setBoolean(arg0, arg1);
	}

	@Override
	public void setByte(String arg0, byte arg1) throws SQLException
	{
		inner.setByte(arg0, arg1);
	}

	@Override
	public void setBytes(String arg0, byte[] arg1) throws SQLException
	{
		inner.setBytes(arg0, arg1);
	}

	@Override
	public void setCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException
	{
		inner.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.setCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setCharacterStream(String arg0, Reader arg1) throws SQLException
	{
		inner.setCharacterStream(arg0, arg1);
	}

	@Override
	public void setClob(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.setClob(arg0, arg1, arg2);
	}

	@Override
	public void setClob(String arg0, Reader arg1) throws SQLException
	{
		inner.setClob(arg0, arg1);
	}

	@Override
	public void setClob(String arg0, Clob arg1) throws SQLException
	{
		inner.setClob(arg0, arg1);
	}

	@Override
	public void setDate(String arg0, Date arg1, Calendar arg2) throws SQLException
	{
		inner.setDate(arg0, arg1, arg2);
	}

	@Override
	public void setDate(String arg0, Date arg1) throws SQLException
	{
		inner.setDate(arg0, arg1);
	}

	@Override
	public void setDouble(String arg0, double arg1) throws SQLException
	{
		inner.setDouble(arg0, arg1);
	}

	@Override
	public void setFloat(String arg0, float arg1) throws SQLException
	{
		inner.setFloat(arg0, arg1);
	}

	@Override
	public void setInt(String arg0, int arg1) throws SQLException
	{
		inner.setInt(arg0, arg1);
	}

	@Override
	public void setLong(String arg0, long arg1) throws SQLException
	{
		inner.setLong(arg0, arg1);
	}

	@Override
	public void setNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.setNCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void setNCharacterStream(String arg0, Reader arg1) throws SQLException
	{
		inner.setNCharacterStream(arg0, arg1);
	}

	@Override
	public void setNClob(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.setNClob(arg0, arg1, arg2);
	}

	@Override
	public void setNClob(String arg0, Reader arg1) throws SQLException
	{
		inner.setNClob(arg0, arg1);
	}

	@Override
	public void setNClob(String arg0, NClob arg1) throws SQLException
	{
		inner.setNClob(arg0, arg1);
	}

	@Override
	public void setNString(String arg0, String arg1) throws SQLException
	{
		inner.setNString(arg0, arg1);
	}

	@Override
	public void setNull(String arg0, int arg1, String arg2) throws SQLException
	{
		inner.setNull(arg0, arg1, arg2);
	}

	@Override
	public void setNull(String arg0, int arg1) throws SQLException
	{
		inner.setNull(arg0, arg1);
	}

	@Override
	public void setObject(String arg0, Object arg1, int arg2, int arg3) throws SQLException
	{
		inner.setObject(arg0, arg1, arg2, arg3);
	}

	@Override
	public void setObject(String arg0, Object arg1, int arg2) throws SQLException
	{
		inner.setObject(arg0, arg1, arg2);
	}

	@Override
	public void setObject(String arg0, Object arg1) throws SQLException
	{
		inner.setObject(arg0, arg1);
	}

	@Override
	public void setRowId(String arg0, RowId arg1) throws SQLException
	{
		inner.setRowId(arg0, arg1);
	}

	@Override
	public void setSQLXML(String arg0, SQLXML arg1) throws SQLException
	{
		inner.setSQLXML(arg0, arg1);
	}

	@Override
	public void setShort(String arg0, short arg1) throws SQLException
	{
		inner.setShort(arg0, arg1);
	}

	@Override
	public void setString(String arg0, String arg1) throws SQLException
	{
		inner.setString(arg0, arg1);
	}

	@Override
	public void setTime(String arg0, Time arg1, Calendar arg2) throws SQLException
	{
		inner.setTime(arg0, arg1, arg2);
	}

	@Override
	public void setTime(String arg0, Time arg1) throws SQLException
	{
		inner.setTime(arg0, arg1);
	}

	@Override
	public void setTimestamp(String arg0, Timestamp arg1, Calendar arg2) throws SQLException
	{
		inner.setTimestamp(arg0, arg1, arg2);
	}

	@Override
	public void setTimestamp(String arg0, Timestamp arg1) throws SQLException
	{
		inner.setTimestamp(arg0, arg1);
	}

	@Override
	public void setURL(String arg0, URL arg1) throws SQLException
	{
		inner.setURL(arg0, arg1);
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		return inner.wasNull();
	}
}
