/*
 * Wraps a JDBC callable statement so that each call CallableStatement itself declares goes
 * straight to the inner statement. These calls are out-parameter registration, reads of out
 * values, setters by parameter name, and wasNull. The constructor hands the delegate to
 * PreparedStatementWrapper, and the inner statement is kept only here. No method in this class
 * adds logic: each one returns the inner result unchanged, and any SQLException passes through
 * unchanged as well.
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
 * A callable statement that hands every call to the one it wraps. The calls that prepared
 * statements have go to the prepared statement given as delegate; the calls of callable statements
 * alone go to the wrapped callable statement.
 */
public class CallableStatementWrapper extends PreparedStatementWrapper implements CallableStatement
{
	/**
	 * The target of every method declared in this class; it is held apart from the superclass
	 * delegate because the two may be different statements.
	 */
	private final CallableStatement inner;

	public CallableStatementWrapper( CallableStatement inner )
	{
		// Passes the same statement as both inner and delegate, so every call, whichever class
		// declares it, reaches that one statement.
		this( inner, inner );
	}

	public CallableStatementWrapper( CallableStatement inner, PreparedStatement delegate )
	{
		// The delegate has to go to super first; inner is private to this class, so methods of the
		// superclass cannot reach it.
		super( delegate );
		this.inner = inner;
	}

	/**
	 * The out-value getters, by name and by 1-based index, run from here in alphabetical order;
	 * each one reads from inner and never from the delegate.
	 */
	@Override
	public Array getArray(String parameterName) throws SQLException
	{
		return inner.getArray(parameterName);
	}

	@Override
	public Array getArray(int parameterIndex) throws SQLException
	{
		return inner.getArray(parameterIndex);
	}

	@Override
	public BigDecimal getBigDecimal(String parameterName) throws SQLException
	{
		return inner.getBigDecimal(parameterName);
	}

	/**
	 * Must be implemented because CallableStatement declares it, even though it is deprecated; the
	 * scale is passed through unchanged.
	 */
	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int parameterIndex, int scale) throws SQLException
	{
		return inner.getBigDecimal(parameterIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(int parameterIndex) throws SQLException
	{
		return inner.getBigDecimal(parameterIndex);
	}

	@Override
	public Blob getBlob(String parameterName) throws SQLException
	{
		return inner.getBlob(parameterName);
	}

	@Override
	public Blob getBlob(int parameterIndex) throws SQLException
	{
		return inner.getBlob(parameterIndex);
	}

	/**
	 * Primitive getters like this one return the driver's value for SQL NULL, which is false here;
	 * wasNull, which also asks inner, tells that case apart.
	 */
	@Override
	public boolean getBoolean(String parameterName) throws SQLException
	{
		return inner.getBoolean(parameterName);
	}

	@Override
	public boolean getBoolean(int parameterIndex) throws SQLException
	{
		return inner.getBoolean(parameterIndex);
	}

	/**
	 * Returns 0 for SQL NULL, as the JDBC contract requires of the driver.
	 */
	@Override
	public byte getByte(String parameterName) throws SQLException
	{
		return inner.getByte(parameterName);
	}

	@Override
	public byte getByte(int parameterIndex) throws SQLException
	{
		return inner.getByte(parameterIndex);
	}

	/**
	 * Getters that return objects give null for SQL NULL, so no call to wasNull is needed after
	 * them.
	 */
	@Override
	public byte[] getBytes(String parameterName) throws SQLException
	{
		return inner.getBytes(parameterName);
	}

	@Override
	public byte[] getBytes(int parameterIndex) throws SQLException
	{
		return inner.getBytes(parameterIndex);
	}

	/**
	 * The Reader comes from inner and follows the driver's rules; this wrapper neither buffers it
	 * nor closes it.
	 */
	@Override
	public Reader getCharacterStream(String parameterName) throws SQLException
	{
		return inner.getCharacterStream(parameterName);
	}

	@Override
	public Reader getCharacterStream(int parameterIndex) throws SQLException
	{
		return inner.getCharacterStream(parameterIndex);
	}

	@Override
	public Clob getClob(String parameterName) throws SQLException
	{
		return inner.getClob(parameterName);
	}

	@Override
	public Clob getClob(int parameterIndex) throws SQLException
	{
		return inner.getClob(parameterIndex);
	}

	/**
	 * The Calendar goes to the driver untouched, and the driver uses its time zone to build the
	 * date; the forms without a Calendar use the default time zone.
	 */
	@Override
	public Date getDate(String parameterName, Calendar cal) throws SQLException
	{
		return inner.getDate(parameterName, cal);
	}

	@Override
	public Date getDate(String parameterName) throws SQLException
	{
		return inner.getDate(parameterName);
	}

	@Override
	public Date getDate(int parameterIndex, Calendar cal) throws SQLException
	{
		return inner.getDate(parameterIndex, cal);
	}

	@Override
	public Date getDate(int parameterIndex) throws SQLException
	{
		return inner.getDate(parameterIndex);
	}

	/**
	 * Returns 0 for SQL NULL, so check wasNull before taking a zero at face value.
	 */
	@Override
	public double getDouble(String parameterName) throws SQLException
	{
		return inner.getDouble(parameterName);
	}

	@Override
	public double getDouble(int parameterIndex) throws SQLException
	{
		return inner.getDouble(parameterIndex);
	}

	@Override
	public float getFloat(String parameterName) throws SQLException
	{
		return inner.getFloat(parameterName);
	}

	@Override
	public float getFloat(int parameterIndex) throws SQLException
	{
		return inner.getFloat(parameterIndex);
	}

	@Override
	public int getInt(String parameterName) throws SQLException
	{
		return inner.getInt(parameterName);
	}

	@Override
	public int getInt(int parameterIndex) throws SQLException
	{
		return inner.getInt(parameterIndex);
	}

	@Override
	public long getLong(String parameterName) throws SQLException
	{
		return inner.getLong(parameterName);
	}

	@Override
	public long getLong(int parameterIndex) throws SQLException
	{
		return inner.getLong(parameterIndex);
	}

	/**
	 * The national character forms are forwarded the same way as their plain counterparts.
	 */
	@Override
	public Reader getNCharacterStream(String parameterName) throws SQLException
	{
		return inner.getNCharacterStream(parameterName);
	}

	@Override
	public Reader getNCharacterStream(int parameterIndex) throws SQLException
	{
		return inner.getNCharacterStream(parameterIndex);
	}

	@Override
	public NClob getNClob(String parameterName) throws SQLException
	{
		return inner.getNClob(parameterName);
	}

	@Override
	public NClob getNClob(int parameterIndex) throws SQLException
	{
		return inner.getNClob(parameterIndex);
	}

	@Override
	public String getNString(String parameterName) throws SQLException
	{
		return inner.getNString(parameterName);
	}

	@Override
	public String getNString(int parameterIndex) throws SQLException
	{
		return inner.getNString(parameterIndex);
	}

	/**
	 * Any conversion to the requested type is done by the driver; this wrapper adds none of its
	 * own.
	 */
	@Override
	public <T> T getObject(String parameterName, Class<T> type) throws SQLException
	{
		return inner.getObject(parameterName, type);
	}

	/**
	 * The type map goes to the driver as given; its entries map the names of SQL user-defined
	 * types to Java classes.
	 */
	@Override
	public Object getObject(String parameterName, Map<String, Class<?>> map) throws SQLException
	{
		return inner.getObject(parameterName, map);
	}

	@Override
	public Object getObject(String parameterName) throws SQLException
	{
		return inner.getObject(parameterName);
	}

	@Override
	public <T> T getObject(int parameterIndex, Class<T> type) throws SQLException
	{
		return inner.getObject(parameterIndex, type);
	}

	@Override
	public Object getObject(int parameterIndex, Map<String, Class<?>> map) throws SQLException
	{
		return inner.getObject(parameterIndex, map);
	}

	@Override
	public Object getObject(int parameterIndex) throws SQLException
	{
		return inner.getObject(parameterIndex);
	}

	@Override
	public Ref getRef(String parameterName) throws SQLException
	{
		return inner.getRef(parameterName);
	}

	@Override
	public Ref getRef(int parameterIndex) throws SQLException
	{
		return inner.getRef(parameterIndex);
	}

	@Override
	public RowId getRowId(String parameterName) throws SQLException
	{
		return inner.getRowId(parameterName);
	}

	@Override
	public RowId getRowId(int parameterIndex) throws SQLException
	{
		return inner.getRowId(parameterIndex);
	}

	@Override
	public SQLXML getSQLXML(String parameterName) throws SQLException
	{
		return inner.getSQLXML(parameterName);
	}

	@Override
	public SQLXML getSQLXML(int parameterIndex) throws SQLException
	{
		return inner.getSQLXML(parameterIndex);
	}

	@Override
	public short getShort(String parameterName) throws SQLException
	{
		return inner.getShort(parameterName);
	}

	@Override
	public short getShort(int parameterIndex) throws SQLException
	{
		return inner.getShort(parameterIndex);
	}

	/**
	 * The by-name and by-index forms both reach inner, so they can be mixed freely on one wrapper.
	 */
	@Override
	public String getString(String parameterName) throws SQLException
	{
		return inner.getString(parameterName);
	}

	@Override
	public String getString(int parameterIndex) throws SQLException
	{
		return inner.getString(parameterIndex);
	}

	@Override
	public Time getTime(String parameterName, Calendar cal) throws SQLException
	{
		return inner.getTime(parameterName, cal);
	}

	@Override
	public Time getTime(String parameterName) throws SQLException
	{
		return inner.getTime(parameterName);
	}

	@Override
	public Time getTime(int parameterIndex, Calendar cal) throws SQLException
	{
		return inner.getTime(parameterIndex, cal);
	}

	@Override
	public Time getTime(int parameterIndex) throws SQLException
	{
		return inner.getTime(parameterIndex);
	}

	/**
	 * The timestamp getters follow the same Calendar rule as getDate and getTime.
	 */
	@Override
	public Timestamp getTimestamp(String parameterName, Calendar cal) throws SQLException
	{
		return inner.getTimestamp(parameterName, cal);
	}

	@Override
	public Timestamp getTimestamp(String parameterName) throws SQLException
	{
		return inner.getTimestamp(parameterName);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex, Calendar cal) throws SQLException
	{
		return inner.getTimestamp(parameterIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int parameterIndex) throws SQLException
	{
		return inner.getTimestamp(parameterIndex);
	}

	/**
	 * If the driver cannot turn the value into a URL, it throws its own SQLException, which passes
	 * through here unchanged.
	 */
	@Override
	public URL getURL(String parameterName) throws SQLException
	{
		return inner.getURL(parameterName);
	}

	@Override
	public URL getURL(int parameterIndex) throws SQLException
	{
		return inner.getURL(parameterIndex);
	}

	/**
	 * Registration goes to inner, the same statement the getters read; with a separate delegate,
	 * execution runs through the superclass on the delegate while the out values are read from
	 * inner.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType, String typeName) throws SQLException
	{
		inner.registerOutParameter(parameterName, sqlType, typeName);
	}

	/**
	 * The scale form is for NUMERIC and DECIMAL out parameters, and the typeName form is for
	 * user-defined and REF types.
	 */
	@Override
	public void registerOutParameter(String parameterName, int sqlType, int scale) throws SQLException
	{
		inner.registerOutParameter(parameterName, sqlType, scale);
	}

	@Override
	public void registerOutParameter(String parameterName, int sqlType) throws SQLException
	{
		inner.registerOutParameter(parameterName, sqlType);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, String typeName) throws SQLException
	{
		inner.registerOutParameter(parameterIndex, sqlType, typeName);
	}

	@Override
	public void registerOutParameter(int parameterIndex, int sqlType, int scale) throws SQLException
	{
		inner.registerOutParameter(parameterIndex, sqlType, scale);
	}

	/**
	 * Registration has to come before execution; the wrapper keeps no record of it, so enforcing
	 * any order is left to the driver.
	 */
	@Override
	public void registerOutParameter(int parameterIndex, int sqlType) throws SQLException
	{
		inner.registerOutParameter(parameterIndex, sqlType);
	}

	/**
	 * From here to wasNull the setters take parameters by name and go to inner; the setters by
	 * index come from the superclass and go to the delegate, so when the two statements differ,
	 * setters by name and by index land on different statements.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, int length) throws SQLException
	{
		inner.setAsciiStream(parameterName, x, length);
	}

	/**
	 * The int and long length forms both forward the length as given; nothing here checks or
	 * narrows it.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x, long length) throws SQLException
	{
		inner.setAsciiStream(parameterName, x, length);
	}

	/**
	 * The form without a length reads the stream until it ends, if the driver supports that.
	 */
	@Override
	public void setAsciiStream(String parameterName, InputStream x) throws SQLException
	{
		inner.setAsciiStream(parameterName, x);
	}

	@Override
	public void setBigDecimal(String parameterName, BigDecimal x) throws SQLException
	{
		inner.setBigDecimal(parameterName, x);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, int length) throws SQLException
	{
		inner.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x, long length) throws SQLException
	{
		inner.setBinaryStream(parameterName, x, length);
	}

	@Override
	public void setBinaryStream(String parameterName, InputStream x) throws SQLException
	{
		inner.setBinaryStream(parameterName, x);
	}

	/**
	 * The length is passed through without comparing it to what the stream actually holds.
	 */
	@Override
	public void setBlob(String parameterName, InputStream inputStream, long length) throws SQLException
	{
		inner.setBlob(parameterName, inputStream, length);
	}

	@Override
	public void setBlob(String parameterName, InputStream inputStream) throws SQLException
	{
		inner.setBlob(parameterName, inputStream);
	}

	@Override
	public void setBlob(String parameterName, Blob x) throws SQLException
	{
		inner.setBlob(parameterName, x);
	}

	@Override
	public void setBoolean(String parameterName, boolean x) throws SQLException
	{
		inner.setBoolean(parameterName, x);
	}

	@Override
	public void setByte(String parameterName, byte x) throws SQLException
	{
		inner.setByte(parameterName, x);
	}

	@Override
	public void setBytes(String parameterName, byte[] x) throws SQLException
	{
		inner.setBytes(parameterName, x);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, int length) throws SQLException
	{
		inner.setCharacterStream(parameterName, reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader, long length) throws SQLException
	{
		inner.setCharacterStream(parameterName, reader, length);
	}

	@Override
	public void setCharacterStream(String parameterName, Reader reader) throws SQLException
	{
		inner.setCharacterStream(parameterName, reader);
	}

	@Override
	public void setClob(String parameterName, Reader reader, long length) throws SQLException
	{
		inner.setClob(parameterName, reader, length);
	}

	@Override
	public void setClob(String parameterName, Reader reader) throws SQLException
	{
		inner.setClob(parameterName, reader);
	}

	@Override
	public void setClob(String parameterName, Clob x) throws SQLException
	{
		inner.setClob(parameterName, x);
	}

	/**
	 * The Calendar gives the time zone the driver uses to store the date, as with getDate.
	 */
	@Override
	public void setDate(String parameterName, Date x, Calendar cal) throws SQLException
	{
		inner.setDate(parameterName, x, cal);
	}

	@Override
	public void setDate(String parameterName, Date x) throws SQLException
	{
		inner.setDate(parameterName, x);
	}

	@Override
	public void setDouble(String parameterName, double x) throws SQLException
	{
		inner.setDouble(parameterName, x);
	}

	@Override
	public void setFloat(String parameterName, float x) throws SQLException
	{
		inner.setFloat(parameterName, x);
	}

	@Override
	public void setInt(String parameterName, int x) throws SQLException
	{
		inner.setInt(parameterName, x);
	}

	@Override
	public void setLong(String parameterName, long x) throws SQLException
	{
		inner.setLong(parameterName, x);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value, long length) throws SQLException
	{
		inner.setNCharacterStream(parameterName, value, length);
	}

	@Override
	public void setNCharacterStream(String parameterName, Reader value) throws SQLException
	{
		inner.setNCharacterStream(parameterName, value);
	}

	@Override
	public void setNClob(String parameterName, Reader reader, long length) throws SQLException
	{
		inner.setNClob(parameterName, reader, length);
	}

	@Override
	public void setNClob(String parameterName, Reader reader) throws SQLException
	{
		inner.setNClob(parameterName, reader);
	}

	@Override
	public void setNClob(String parameterName, NClob value) throws SQLException
	{
		inner.setNClob(parameterName, value);
	}

	@Override
	public void setNString(String parameterName, String value) throws SQLException
	{
		inner.setNString(parameterName, value);
	}

	/**
	 * typeName is for user-defined and REF types; the shorter form suits other SQL types.
	 */
	@Override
	public void setNull(String parameterName, int sqlType, String typeName) throws SQLException
	{
		inner.setNull(parameterName, sqlType, typeName);
	}

	@Override
	public void setNull(String parameterName, int sqlType) throws SQLException
	{
		inner.setNull(parameterName, sqlType);
	}

	/**
	 * targetSqlType and scale go through unconverted, and the conversion of x is left to the
	 * driver.
	 */
	@Override
	public void setObject(String parameterName, Object x, int targetSqlType, int scale) throws SQLException
	{
		inner.setObject(parameterName, x, targetSqlType, scale);
	}

	@Override
	public void setObject(String parameterName, Object x, int targetSqlType) throws SQLException
	{
		inner.setObject(parameterName, x, targetSqlType);
	}

	/**
	 * With no target type, the driver picks the SQL type from the Java class of x.
	 */
	@Override
	public void setObject(String parameterName, Object x) throws SQLException
	{
		inner.setObject(parameterName, x);
	}

	@Override
	public void setRowId(String parameterName, RowId x) throws SQLException
	{
		inner.setRowId(parameterName, x);
	}

	@Override
	public void setSQLXML(String parameterName, SQLXML xmlObject) throws SQLException
	{
		inner.setSQLXML(parameterName, xmlObject);
	}

	@Override
	public void setShort(String parameterName, short x) throws SQLException
	{
		inner.setShort(parameterName, x);
	}

	@Override
	public void setString(String parameterName, String x) throws SQLException
	{
		inner.setString(parameterName, x);
	}

	@Override
	public void setTime(String parameterName, Time x, Calendar cal) throws SQLException
	{
		inner.setTime(parameterName, x, cal);
	}

	@Override
	public void setTime(String parameterName, Time x) throws SQLException
	{
		inner.setTime(parameterName, x);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x, Calendar cal) throws SQLException
	{
		inner.setTimestamp(parameterName, x, cal);
	}

	@Override
	public void setTimestamp(String parameterName, Timestamp x) throws SQLException
	{
		inner.setTimestamp(parameterName, x);
	}

	@Override
	public void setURL(String parameterName, URL val) throws SQLException
	{
		inner.setURL(parameterName, val);
	}

	/**
	 * Tells whether the last out value read was SQL NULL; it must be called right after that
	 * getter, and because every getter here also reads from inner, the two stay paired.
	 */
	@Override
	public boolean wasNull() throws SQLException
	{
		return inner.wasNull();
	}
}
