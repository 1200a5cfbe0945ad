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
 * A result set that hands every call to the one it wraps; subclasses override the calls they watch.
 */
public class ResultSetWrapper implements ResultSet
{
	private final ResultSet inner;

	public ResultSetWrapper( ResultSet inner )
	{
		this.inner = inner;
	}

	@Override
	public boolean absolute(int arg0) throws SQLException
	{
		return inner.absolute(arg0);
	}

	@Override
	public void afterLast() throws SQLException
	{
		inner.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException
	{
		inner.beforeFirst();
	}

	@Override
	public void cancelRowUpdates() throws SQLException
	{
		inner.cancelRowUpdates();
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
	public void deleteRow() throws SQLException
	{
		inner.deleteRow();
	}

	@Override
	public int findColumn(String arg0) throws SQLException
	{
		return inner.findColumn(arg0);
	}

	@Override
	public boolean first() throws SQLException
	{
		return inner.first();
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
	public InputStream getAsciiStream(String arg0) throws SQLException
	{
		return inner.getAsciiStream(arg0);
	}

	@Override
	public InputStream getAsciiStream(int arg0) throws SQLException
	{
		return inner.getAsciiStream(arg0);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String arg0, int arg1) throws SQLException
	{
		return inner.getBigDecimal(arg0, arg1);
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
	public InputStream getBinaryStream(String arg0) throws SQLException
	{
		return inner.getBinaryStream(arg0);
	}

	@Override
	public InputStream getBinaryStream(int arg0) throws SQLException
	{
		return inner.getBinaryStream(arg0);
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
	public int getConcurrency() throws SQLException
	{
		return inner.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException
	{
		return inner.getCursorName();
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
	public int getFetchDirection() throws SQLException
	{
		return inner.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		return inner.getFetchSize();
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
	public int getHoldability() throws SQLException
	{
		return inner.getHoldability();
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
	public ResultSetMetaData getMetaData() throws SQLException
	{
		return inner.getMetaData();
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
	public int getRow() throws SQLException
	{
		return inner.getRow();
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
	public Statement getStatement() throws SQLException
	{
		return inner.getStatement();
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
	public int getType() throws SQLException
	{
		return inner.getType();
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

	@Deprecated
	@Override
	public InputStream getUnicodeStream(String arg0) throws SQLException
	{
		return inner.getUnicodeStream(arg0);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int arg0) throws SQLException
	{
		return inner.getUnicodeStream(arg0);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return inner.getWarnings();
	}

	@Override
	public void insertRow() throws SQLException
	{
		inner.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		return inner.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		return inner.isBeforeFirst();
	}

	@Override
	public boolean isClosed() throws SQLException
	{
		return inner.isClosed();
	}

	@Override
	public boolean isFirst() throws SQLException
	{
		return inner.isFirst();
	}

	@Override
	public boolean isLast() throws SQLException
	{
		return inner.isLast();
	}

	@Override
	public boolean isWrapperFor(Class<?> arg0) throws SQLException
	{
		return inner.isWrapperFor(arg0);
	}

	@Override
	public boolean last() throws SQLException
	{
		return inner.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException
	{
		inner.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException
	{
		inner.moveToInsertRow();
	}

	@Override
	public boolean next() throws SQLException
	{
		return inner.next();
	}

	@Override
	public boolean previous() throws SQLException
	{
		return inner.previous();
	}

	@Override
	public void refreshRow() throws SQLException
	{
		inner.refreshRow();
	}

	@Override
	public boolean relative(int arg0) throws SQLException
	{
		return inner.relative(arg0);
	}

	@Override
	public boolean rowDeleted() throws SQLException
	{
		return inner.rowDeleted();
	}

	@Override
	public boolean rowInserted() throws SQLException
	{
		return inner.rowInserted();
	}

	@Override
	public boolean rowUpdated() throws SQLException
	{
		return inner.rowUpdated();
	}

	@Override
	public void setFetchDirection(int arg0) throws SQLException
	{
		inner.setFetchDirection(arg0);
	}

	@Override
	public void setFetchSize(int arg0) throws SQLException
	{
		inner.setFetchSize(arg0);
	}

	@Override
	public <T> T unwrap(Class<T> arg0) throws SQLException
	{
		return inner.unwrap(arg0);
	}

	@Override
	public void updateArray(String arg0, Array arg1) throws SQLException
	{
		inner.updateArray(arg0, arg1);
	}

	@Override
	public void updateArray(int arg0, Array arg1) throws SQLException
	{
		inner.updateArray(arg0, arg1);
	}

	@Override
	public void updateAsciiStream(String arg0, InputStream arg1, int arg2) throws SQLException
	{
		inner.updateAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void updateAsciiStream(String arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.updateAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void updateAsciiStream(String arg0, InputStream arg1) throws SQLException
	{
		inner.updateAsciiStream(arg0, arg1);
	}

	@Override
	public void updateAsciiStream(int arg0, InputStream arg1, int arg2) throws SQLException
	{
		inner.updateAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void updateAsciiStream(int arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.updateAsciiStream(arg0, arg1, arg2);
	}

	@Override
	public void updateAsciiStream(int arg0, InputStream arg1) throws SQLException
	{
		inner.updateAsciiStream(arg0, arg1);
	}

	@Override
	public void updateBigDecimal(String arg0, BigDecimal arg1) throws SQLException
	{
		inner.updateBigDecimal(arg0, arg1);
	}

	@Override
	public void updateBigDecimal(int arg0, BigDecimal arg1) throws SQLException
	{
		inner.updateBigDecimal(arg0, arg1);
	}

	@Override
	public void updateBinaryStream(String arg0, InputStream arg1, int arg2) throws SQLException
	{
		inner.updateBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void updateBinaryStream(String arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.updateBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void updateBinaryStream(String arg0, InputStream arg1) throws SQLException
	{
		inner.updateBinaryStream(arg0, arg1);
	}

	@Override
	public void updateBinaryStream(int arg0, InputStream arg1, int arg2) throws SQLException
	{
		inner.updateBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void updateBinaryStream(int arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.updateBinaryStream(arg0, arg1, arg2);
	}

	@Override
	public void updateBinaryStream(int arg0, InputStream arg1) throws SQLException
	{
		inner.updateBinaryStream(arg0, arg1);
	}

	@Override
	public void updateBlob(String arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.updateBlob(arg0, arg1, arg2);
	}

	@Override
	public void updateBlob(String arg0, InputStream arg1) throws SQLException
	{
		inner.updateBlob(arg0, arg1);
	}

	@Override
	public void updateBlob(String arg0, Blob arg1) throws SQLException
	{
		inner.updateBlob(arg0, arg1);
	}

	@Override
	public void updateBlob(int arg0, InputStream arg1, long arg2) throws SQLException
	{
		inner.updateBlob(arg0, arg1, arg2);
	}

	@Override
	public void updateBlob(int arg0, InputStream arg1) throws SQLException
	{
		inner.updateBlob(arg0, arg1);
	}

	@Override
	public void updateBlob(int arg0, Blob arg1) throws SQLException
	{
		inner.updateBlob(arg0, arg1);
	}

	@Override
	public void updateBoolean(String arg0, boolean arg1) throws SQLException
	{
		inner.updateBoolean(arg0, arg1);
	}

	@Override
	public void updateBoolean(int arg0, boolean arg1) throws SQLException
	{
		inner.updateBoolean(arg0, arg1);
	}

	@Override
	public void updateByte(String arg0, byte arg1) throws SQLException
	{
		inner.updateByte(arg0, arg1);
	}

	@Override
	public void updateByte(int arg0, byte arg1) throws SQLException
	{
		inner.updateByte(arg0, arg1);
	}

	@Override
	public void updateBytes(String arg0, byte[] arg1) throws SQLException
	{
		inner.updateBytes(arg0, arg1);
	}

	@Override
	public void updateBytes(int arg0, byte[] arg1) throws SQLException
	{
		inner.updateBytes(arg0, arg1);
	}

	@Override
	public void updateCharacterStream(String arg0, Reader arg1, int arg2) throws SQLException
	{
		inner.updateCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void updateCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void updateCharacterStream(String arg0, Reader arg1) throws SQLException
	{
		inner.updateCharacterStream(arg0, arg1);
	}

	@Override
	public void updateCharacterStream(int arg0, Reader arg1, int arg2) throws SQLException
	{
		inner.updateCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void updateCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void updateCharacterStream(int arg0, Reader arg1) throws SQLException
	{
		inner.updateCharacterStream(arg0, arg1);
	}

	@Override
	public void updateClob(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateClob(arg0, arg1, arg2);
	}

	@Override
	public void updateClob(String arg0, Reader arg1) throws SQLException
	{
		inner.updateClob(arg0, arg1);
	}

	@Override
	public void updateClob(String arg0, Clob arg1) throws SQLException
	{
		inner.updateClob(arg0, arg1);
	}

	@Override
	public void updateClob(int arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateClob(arg0, arg1, arg2);
	}

	@Override
	public void updateClob(int arg0, Reader arg1) throws SQLException
	{
		inner.updateClob(arg0, arg1);
	}

	@Override
	public void updateClob(int arg0, Clob arg1) throws SQLException
	{
		inner.updateClob(arg0, arg1);
	}

	@Override
	public void updateDate(String arg0, Date arg1) throws SQLException
	{
		inner.updateDate(arg0, arg1);
	}

	@Override
	public void updateDate(int arg0, Date arg1) throws SQLException
	{
		inner.updateDate(arg0, arg1);
	}

	@Override
	public void updateDouble(String arg0, double arg1) throws SQLException
	{
		inner.updateDouble(arg0, arg1);
	}

	@Override
	public void updateDouble(int arg0, double arg1) throws SQLException
	{
		inner.updateDouble(arg0, arg1);
	}

	@Override
	public void updateFloat(String arg0, float arg1) throws SQLException
	{
		inner.updateFloat(arg0, arg1);
	}

	@Override
	public void updateFloat(int arg0, float arg1) throws SQLException
	{
		inner.updateFloat(arg0, arg1);
	}

	@Override
	public void updateInt(String arg0, int arg1) throws SQLException
	{
		inner.updateInt(arg0, arg1);
	}

	@Override
	public void updateInt(int arg0, int arg1) throws SQLException
	{
		inner.updateInt(arg0, arg1);
	}

	@Override
	public void updateLong(String arg0, long arg1) throws SQLException
	{
		inner.updateLong(arg0, arg1);
	}

	@Override
	public void updateLong(int arg0, long arg1) throws SQLException
	{
		inner.updateLong(arg0, arg1);
	}

	@Override
	public void updateNCharacterStream(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateNCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void updateNCharacterStream(String arg0, Reader arg1) throws SQLException
	{
		inner.updateNCharacterStream(arg0, arg1);
	}

	@Override
	public void updateNCharacterStream(int arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateNCharacterStream(arg0, arg1, arg2);
	}

	@Override
	public void updateNCharacterStream(int arg0, Reader arg1) throws SQLException
	{
		inner.updateNCharacterStream(arg0, arg1);
	}

	@Override
	public void updateNClob(String arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateNClob(arg0, arg1, arg2);
	}

	@Override
	public void updateNClob(String arg0, Reader arg1) throws SQLException
	{
		inner.updateNClob(arg0, arg1);
	}

	@Override
	public void updateNClob(String arg0, NClob arg1) throws SQLException
	{
		inner.updateNClob(arg0, arg1);
	}

	@Override
	public void updateNClob(int arg0, Reader arg1, long arg2) throws SQLException
	{
		inner.updateNClob(arg0, arg1, arg2);
	}

	@Override
	public void updateNClob(int arg0, Reader arg1) throws SQLException
	{
		inner.updateNClob(arg0, arg1);
	}

	@Override
	public void updateNClob(int arg0, NClob arg1) throws SQLException
	{
		inner.updateNClob(arg0, arg1);
	}

	@Override
	public void updateNString(String arg0, String arg1) throws SQLException
	{
		inner.updateNString(arg0, arg1);
	}

	@Override
	public void updateNString(int arg0, String arg1) throws SQLException
	{
		inner.updateNString(arg0, arg1);
	}

	@Override
	public void updateNull(String arg0) throws SQLException
	{
		inner.updateNull(arg0);
	}

	@Override
	public void updateNull(int arg0) throws SQLException
	{
		inner.updateNull(arg0);
	}

	@Override
	public void updateObject(String arg0, Object arg1, int arg2) throws SQLException
	{
		inner.updateObject(arg0, arg1, arg2);
	}

	@Override
	public void updateObject(String arg0, Object arg1) throws SQLException
	{
		inner.updateObject(arg0, arg1);
	}

	@Override
	public void updateObject(int arg0, Object arg1, int arg2) throws SQLException
	{
		inner.updateObject(arg0, arg1, arg2);
	}

	@Override
	public void updateObject(int arg0, Object arg1) throws SQLException
	{
		inner.updateObject(arg0, arg1);
	}

	@Override
	public void updateRef(String arg0, Ref arg1) throws SQLException
	{
		inner.updateRef(arg0, arg1);
	}

	@Override
	public void updateRef(int arg0, Ref arg1) throws SQLException
	{
		inner.updateRef(arg0, arg1);
	}

	@Override
	public void updateRow() throws SQLException
	{
		inner.updateRow();
	}

	@Override
	public void updateRowId(String arg0, RowId arg1) throws SQLException
	{
		inner.updateRowId(arg0, arg1);
	}

	@Override
	public void updateRowId(int arg0, RowId arg1) throws SQLException
	{
		inner.updateRowId(arg0, arg1);
	}

	@Override
	public void updateSQLXML(String arg0, SQLXML arg1) throws SQLException
	{
		inner.updateSQLXML(arg0, arg1);
	}

	@Override
	public void updateSQLXML(int arg0, SQLXML arg1) throws SQLException
	{
		inner.updateSQLXML(arg0, arg1);
	}

	@Override
	public void updateShort(String arg0, short arg1) throws SQLException
	{
		inner.updateShort(arg0, arg1);
	}

	@Override
	public void updateShort(int arg0, short arg1) throws SQLException
	{
		inner.updateShort(arg0, arg1);
	}

	@Override
	public void updateString(String arg0, String arg1) throws SQLException
	{
		inner.updateString(arg0, arg1);
	}

	@Override
	public void updateString(int arg0, String arg1) throws SQLException
	{
		inner.updateString(arg0, arg1);
	}

	@Override
	public void updateTime(String arg0, Time arg1) throws SQLException
	{
		inner.updateTime(arg0, arg1);
	}

	@Override
	public void updateTime(int arg0, Time arg1) throws SQLException
	{
		inner.updateTime(arg0, arg1);
	}

	@Override
	public void updateTimestamp(String arg0, Timestamp arg1) throws SQLException
	{
		inner.updateTimestamp(arg0, arg1);
	}

	@Override
	public void updateTimestamp(int arg0, Timestamp arg1) throws SQLException
	{
		inner.updateTimestamp(arg0, arg1);
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		return inner.wasNull();
	}
}
