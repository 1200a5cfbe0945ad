/*
 * Wraps a JDBC result set and sends every call, with its arguments unchanged, to the result set
 * given to the constructor, returning that result set's value or exception as is. It keeps no
 * state besides that reference. The cursor position, the current row, the insert row, pending
 * updates, warnings and the flag read by wasNull all live in the inner result set, and the wrapper
 * only reads them through. A subclass overrides the calls it wants to watch and calls super so the
 * rest still reaches the driver. ConnectionWrapper.wrap(ResultSet, Statement) is where such a
 * subclass can be put around each query's result.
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
 * A result set that hands every call to the one it wraps; subclasses override the calls they watch.
 */
public class ResultSetWrapper implements ResultSet
{
	/**
	 * Target of every call; final and set once. A null given to the constructor is not checked and
	 * shows up as a NullPointerException on the first call.
	 */
	private final ResultSet inner;

	public ResultSetWrapper( ResultSet inner )
	{
		this.inner = inner;
	}

	@Override
	public boolean absolute(int row) throws SQLException
	{
		// A positive row counts from the start (1 is the first row), a negative one from the end
		// (-1 is the last), and 0 moves before the first row. The return value says whether the
		// cursor now stands on a row; a forward-only result set throws instead.
		return inner.absolute(row);
	}

	@Override
	public void afterLast() throws SQLException
	{
		// Leaves the cursor past the last row, so a following previous() lands on the last row.
		inner.afterLast();
	}

	@Override
	public void beforeFirst() throws SQLException
	{
		// Leaves the cursor before the first row, the same place it starts, so a following next()
		// lands on row 1.
		inner.beforeFirst();
	}

	@Override
	public void cancelRowUpdates() throws SQLException
	{
		// Drops the update calls made on the current row since the last updateRow; it has no
		// effect after updateRow has run.
		inner.cancelRowUpdates();
	}

	@Override
	public void clearWarnings() throws SQLException
	{
		// Clears the chain that getWarnings returns; the chain belongs to inner, so both calls act
		// on the same list.
		inner.clearWarnings();
	}

	@Override
	public void close() throws SQLException
	{
		// Only the inner result set is closed; the wrapper holds nothing else to release.
		inner.close();
	}

	@Override
	public void deleteRow() throws SQLException
	{
		// Removes the current row from the result set and from the database at once; it is not
		// held back until updateRow.
		inner.deleteRow();
	}

	@Override
	public int findColumn(String columnLabel) throws SQLException
	{
		// Turns a label into its 1-based index. Every String-label overload below leaves the
		// lookup to inner, so labels resolve exactly as they do here.
		return inner.findColumn(columnLabel);
	}

	@Override
	public boolean first() throws SQLException
	{
		return inner.first();
	}

	@Override
	public Array getArray(String columnLabel) throws SQLException
	{
		return inner.getArray(columnLabel);
	}

	@Override
	public Array getArray(int columnIndex) throws SQLException
	{
		return inner.getArray(columnIndex);
	}

	@Override
	public InputStream getAsciiStream(String columnLabel) throws SQLException
	{
		return inner.getAsciiStream(columnLabel);
	}

	@Override
	public InputStream getAsciiStream(int columnIndex) throws SQLException
	{
		// JDBC requires the returned stream to be read before any other column of the row is
		// fetched; the next getter call closes it.
		return inner.getAsciiStream(columnIndex);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(String columnLabel, int scale) throws SQLException
	{
		// The scale forms are deprecated in ResultSet and kept only because the interface still
		// declares them.
		return inner.getBigDecimal(columnLabel, scale);
	}

	@Override
	public BigDecimal getBigDecimal(String columnLabel) throws SQLException
	{
		return inner.getBigDecimal(columnLabel);
	}

	@Deprecated
	@Override
	public BigDecimal getBigDecimal(int columnIndex, int scale) throws SQLException
	{
		return inner.getBigDecimal(columnIndex, scale);
	}

	@Override
	public BigDecimal getBigDecimal(int columnIndex) throws SQLException
	{
		// Unlike the primitive getters, this returns null for SQL NULL.
		return inner.getBigDecimal(columnIndex);
	}

	@Override
	public InputStream getBinaryStream(String columnLabel) throws SQLException
	{
		return inner.getBinaryStream(columnLabel);
	}

	@Override
	public InputStream getBinaryStream(int columnIndex) throws SQLException
	{
		return inner.getBinaryStream(columnIndex);
	}

	@Override
	public Blob getBlob(String columnLabel) throws SQLException
	{
		return inner.getBlob(columnLabel);
	}

	@Override
	public Blob getBlob(int columnIndex) throws SQLException
	{
		return inner.getBlob(columnIndex);
	}

	@Override
	public boolean getBoolean(String columnLabel) throws SQLException
	{
		return inner.getBoolean(columnLabel);
	}

	@Override
	public boolean getBoolean(int columnIndex) throws SQLException
	{
		// Primitive getters return false or 0 for SQL NULL, so a caller needs wasNull to tell NULL
		// from a real false or 0.
		return inner.getBoolean(columnIndex);
	}

	@Override
	public byte getByte(String columnLabel) throws SQLException
	{
		return inner.getByte(columnLabel);
	}

	@Override
	public byte getByte(int columnIndex) throws SQLException
	{
		return inner.getByte(columnIndex);
	}

	@Override
	public byte[] getBytes(String columnLabel) throws SQLException
	{
		return inner.getBytes(columnLabel);
	}

	@Override
	public byte[] getBytes(int columnIndex) throws SQLException
	{
		// Returns the raw column bytes, or null for SQL NULL.
		return inner.getBytes(columnIndex);
	}

	@Override
	public Reader getCharacterStream(String columnLabel) throws SQLException
	{
		return inner.getCharacterStream(columnLabel);
	}

	@Override
	public Reader getCharacterStream(int columnIndex) throws SQLException
	{
		return inner.getCharacterStream(columnIndex);
	}

	@Override
	public Clob getClob(String columnLabel) throws SQLException
	{
		return inner.getClob(columnLabel);
	}

	@Override
	public Clob getClob(int columnIndex) throws SQLException
	{
		return inner.getClob(columnIndex);
	}

	@Override
	public int getConcurrency() throws SQLException
	{
		// The return value is CONCUR_READ_ONLY or CONCUR_UPDATABLE; the update methods below need
		// the updatable kind.
		return inner.getConcurrency();
	}

	@Override
	public String getCursorName() throws SQLException
	{
		return inner.getCursorName();
	}

	@Override
	public Date getDate(String columnLabel, Calendar cal) throws SQLException
	{
		// The Calendar supplies the time zone used to build the Date when the database stores
		// none.
		return inner.getDate(columnLabel, cal);
	}

	@Override
	public Date getDate(String columnLabel) throws SQLException
	{
		return inner.getDate(columnLabel);
	}

	@Override
	public Date getDate(int columnIndex, Calendar cal) throws SQLException
	{
		return inner.getDate(columnIndex, cal);
	}

	@Override
	public Date getDate(int columnIndex) throws SQLException
	{
		return inner.getDate(columnIndex);
	}

	@Override
	public double getDouble(String columnLabel) throws SQLException
	{
		return inner.getDouble(columnLabel);
	}

	@Override
	public double getDouble(int columnIndex) throws SQLException
	{
		return inner.getDouble(columnIndex);
	}

	@Override
	public int getFetchDirection() throws SQLException
	{
		// Only a hint about the order rows will be processed in; the driver may ignore it.
		return inner.getFetchDirection();
	}

	@Override
	public int getFetchSize() throws SQLException
	{
		// The number of rows the driver fetches per round trip; 0 means the driver chooses.
		return inner.getFetchSize();
	}

	@Override
	public float getFloat(String columnLabel) throws SQLException
	{
		return inner.getFloat(columnLabel);
	}

	@Override
	public float getFloat(int columnIndex) throws SQLException
	{
		return inner.getFloat(columnIndex);
	}

	@Override
	public int getHoldability() throws SQLException
	{
		// Tells whether the result set stays open or is closed when the connection commits.
		return inner.getHoldability();
	}

	@Override
	public int getInt(String columnLabel) throws SQLException
	{
		return inner.getInt(columnLabel);
	}

	@Override
	public int getInt(int columnIndex) throws SQLException
	{
		return inner.getInt(columnIndex);
	}

	@Override
	public long getLong(String columnLabel) throws SQLException
	{
		return inner.getLong(columnLabel);
	}

	@Override
	public long getLong(int columnIndex) throws SQLException
	{
		return inner.getLong(columnIndex);
	}

	@Override
	public ResultSetMetaData getMetaData() throws SQLException
	{
		// Describes the columns; a maintainer can use its column count to check the 1-based
		// indexes passed to the getters.
		return inner.getMetaData();
	}

	@Override
	public Reader getNCharacterStream(String columnLabel) throws SQLException
	{
		return inner.getNCharacterStream(columnLabel);
	}

	@Override
	public Reader getNCharacterStream(int columnIndex) throws SQLException
	{
		return inner.getNCharacterStream(columnIndex);
	}

	@Override
	public NClob getNClob(String columnLabel) throws SQLException
	{
		return inner.getNClob(columnLabel);
	}

	@Override
	public NClob getNClob(int columnIndex) throws SQLException
	{
		return inner.getNClob(columnIndex);
	}

	@Override
	public String getNString(String columnLabel) throws SQLException
	{
		return inner.getNString(columnLabel);
	}

	@Override
	public String getNString(int columnIndex) throws SQLException
	{
		return inner.getNString(columnIndex);
	}

	@Override
	public <T> T getObject(String columnLabel, Class<T> type) throws SQLException
	{
		// The driver converts the column to type; when it cannot, it throws rather than returning
		// another class.
		return inner.getObject(columnLabel, type);
	}

	@Override
	public Object getObject(String columnLabel, Map<String, Class<?>> map) throws SQLException
	{
		// map names SQL user-defined types and their Java classes, and is used for this call
		// instead of the connection's type map.
		return inner.getObject(columnLabel, map);
	}

	@Override
	public Object getObject(String columnLabel) throws SQLException
	{
		return inner.getObject(columnLabel);
	}

	@Override
	public <T> T getObject(int columnIndex, Class<T> type) throws SQLException
	{
		return inner.getObject(columnIndex, type);
	}

	@Override
	public Object getObject(int columnIndex, Map<String, Class<?>> map) throws SQLException
	{
		return inner.getObject(columnIndex, map);
	}

	@Override
	public Object getObject(int columnIndex) throws SQLException
	{
		// The driver picks the Java class from the column's SQL type; SQL NULL gives null.
		return inner.getObject(columnIndex);
	}

	@Override
	public Ref getRef(String columnLabel) throws SQLException
	{
		return inner.getRef(columnLabel);
	}

	@Override
	public Ref getRef(int columnIndex) throws SQLException
	{
		return inner.getRef(columnIndex);
	}

	@Override
	public int getRow() throws SQLException
	{
		// The current row number, starting at 1; 0 means no current row, as before the first or
		// after the last.
		return inner.getRow();
	}

	@Override
	public RowId getRowId(String columnLabel) throws SQLException
	{
		return inner.getRowId(columnLabel);
	}

	@Override
	public RowId getRowId(int columnIndex) throws SQLException
	{
		return inner.getRowId(columnIndex);
	}

	@Override
	public SQLXML getSQLXML(String columnLabel) throws SQLException
	{
		return inner.getSQLXML(columnLabel);
	}

	@Override
	public SQLXML getSQLXML(int columnIndex) throws SQLException
	{
		return inner.getSQLXML(columnIndex);
	}

	@Override
	public short getShort(String columnLabel) throws SQLException
	{
		return inner.getShort(columnLabel);
	}

	@Override
	public short getShort(int columnIndex) throws SQLException
	{
		return inner.getShort(columnIndex);
	}

	@Override
	public Statement getStatement() throws SQLException
	{
		// Returns inner's statement, which is the driver statement, not the wrapper statement
		// given to ConnectionWrapper.wrap along with this result set.
		return inner.getStatement();
	}

	@Override
	public String getString(String columnLabel) throws SQLException
	{
		return inner.getString(columnLabel);
	}

	@Override
	public String getString(int columnIndex) throws SQLException
	{
		// Returns null for SQL NULL, so no wasNull check is needed here.
		return inner.getString(columnIndex);
	}

	@Override
	public Time getTime(String columnLabel, Calendar cal) throws SQLException
	{
		return inner.getTime(columnLabel, cal);
	}

	@Override
	public Time getTime(String columnLabel) throws SQLException
	{
		return inner.getTime(columnLabel);
	}

	@Override
	public Time getTime(int columnIndex, Calendar cal) throws SQLException
	{
		return inner.getTime(columnIndex, cal);
	}

	@Override
	public Time getTime(int columnIndex) throws SQLException
	{
		return inner.getTime(columnIndex);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel, Calendar cal) throws SQLException
	{
		return inner.getTimestamp(columnLabel, cal);
	}

	@Override
	public Timestamp getTimestamp(String columnLabel) throws SQLException
	{
		return inner.getTimestamp(columnLabel);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex, Calendar cal) throws SQLException
	{
		return inner.getTimestamp(columnIndex, cal);
	}

	@Override
	public Timestamp getTimestamp(int columnIndex) throws SQLException
	{
		return inner.getTimestamp(columnIndex);
	}

	@Override
	public int getType() throws SQLException
	{
		// One of TYPE_FORWARD_ONLY, TYPE_SCROLL_INSENSITIVE or TYPE_SCROLL_SENSITIVE; only the
		// scrollable types allow absolute, relative, previous, first and last.
		return inner.getType();
	}

	@Override
	public URL getURL(String columnLabel) throws SQLException
	{
		return inner.getURL(columnLabel);
	}

	@Override
	public URL getURL(int columnIndex) throws SQLException
	{
		return inner.getURL(columnIndex);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(String columnLabel) throws SQLException
	{
		// Deprecated in ResultSet and kept only because the interface declares it.
		return inner.getUnicodeStream(columnLabel);
	}

	@Deprecated
	@Override
	public InputStream getUnicodeStream(int columnIndex) throws SQLException
	{
		return inner.getUnicodeStream(columnIndex);
	}

	@Override
	public SQLWarning getWarnings() throws SQLException
	{
		return inner.getWarnings();
	}

	@Override
	public void insertRow() throws SQLException
	{
		// Writes the insert row to the result set and the database; the cursor must be on the
		// insert row, reached by moveToInsertRow.
		inner.insertRow();
	}

	@Override
	public boolean isAfterLast() throws SQLException
	{
		// Returns false for a result set with no rows, even though next() has returned false.
		return inner.isAfterLast();
	}

	@Override
	public boolean isBeforeFirst() throws SQLException
	{
		// Also false when there are no rows, so on a fresh result set it tells whether any row
		// exists without moving the cursor.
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
	public boolean isWrapperFor(Class<?> iface) throws SQLException
	{
		// Both calls ask only inner, so a question about ResultSetWrapper itself is answered by
		// the driver, not by this object.
		return inner.isWrapperFor(iface);
	}

	@Override
	public boolean last() throws SQLException
	{
		return inner.last();
	}

	@Override
	public void moveToCurrentRow() throws SQLException
	{
		// Returns from the insert row to the row the cursor stood on before moveToInsertRow; it
		// has no effect elsewhere.
		inner.moveToCurrentRow();
	}

	@Override
	public void moveToInsertRow() throws SQLException
	{
		// Moves to a buffer row that the update methods fill before insertRow; the previous
		// position is remembered for moveToCurrentRow.
		inner.moveToInsertRow();
	}

	@Override
	public boolean next() throws SQLException
	{
		// The cursor starts before the first row, so the first call moves to row 1. It returns
		// false once past the last row; on an empty result the first call already returns false. A
		// subclass that counts rows overrides this call.
		return inner.next();
	}

	@Override
	public boolean previous() throws SQLException
	{
		// The mirror of next(): it returns false once the cursor moves before the first row.
		return inner.previous();
	}

	@Override
	public void refreshRow() throws SQLException
	{
		// Reloads the current row from the database and discards pending updates to it; it cannot
		// be used on the insert row.
		inner.refreshRow();
	}

	@Override
	public boolean relative(int rows) throws SQLException
	{
		// Moves by a signed number of rows from the current one: relative(1) acts like next(),
		// relative(-1) like previous(), and relative(0) stays put.
		return inner.relative(rows);
	}

	@Override
	public boolean rowDeleted() throws SQLException
	{
		// Whether the current row was deleted; whether a driver can see such changes depends on
		// the result set type.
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
	public void setFetchDirection(int direction) throws SQLException
	{
		// Hint only, like getFetchDirection; an unsupported direction makes the driver throw.
		inner.setFetchDirection(direction);
	}

	@Override
	public void setFetchSize(int rows) throws SQLException
	{
		// rows is a hint for rows per fetch; 0 leaves the choice to the driver.
		inner.setFetchSize(rows);
	}

	@Override
	public <T> T unwrap(Class<T> iface) throws SQLException
	{
		return inner.unwrap(iface);
	}

	@Override
	public void updateArray(String columnLabel, Array x) throws SQLException
	{
		// Update methods change only the current row or the insert row inside inner; the database
		// sees them at updateRow or insertRow.
		inner.updateArray(columnLabel, x);
	}

	@Override
	public void updateArray(int columnIndex, Array x) throws SQLException
	{
		inner.updateArray(columnIndex, x);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		// The int and long length overloads are forwarded as they are, each reaching the driver
		// overload of the same type.
		inner.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		inner.updateAsciiStream(columnLabel, x, length);
	}

	@Override
	public void updateAsciiStream(String columnLabel, InputStream x) throws SQLException
	{
		inner.updateAsciiStream(columnLabel, x);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		inner.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		inner.updateAsciiStream(columnIndex, x, length);
	}

	@Override
	public void updateAsciiStream(int columnIndex, InputStream x) throws SQLException
	{
		// With no length the driver reads the stream to its end, so the stream must stay open
		// until updateRow or insertRow.
		inner.updateAsciiStream(columnIndex, x);
	}

	@Override
	public void updateBigDecimal(String columnLabel, BigDecimal x) throws SQLException
	{
		inner.updateBigDecimal(columnLabel, x);
	}

	@Override
	public void updateBigDecimal(int columnIndex, BigDecimal x) throws SQLException
	{
		inner.updateBigDecimal(columnIndex, x);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, int length) throws SQLException
	{
		inner.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x, long length) throws SQLException
	{
		inner.updateBinaryStream(columnLabel, x, length);
	}

	@Override
	public void updateBinaryStream(String columnLabel, InputStream x) throws SQLException
	{
		inner.updateBinaryStream(columnLabel, x);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, int length) throws SQLException
	{
		inner.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x, long length) throws SQLException
	{
		inner.updateBinaryStream(columnIndex, x, length);
	}

	@Override
	public void updateBinaryStream(int columnIndex, InputStream x) throws SQLException
	{
		inner.updateBinaryStream(columnIndex, x);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream, long length) throws SQLException
	{
		inner.updateBlob(columnLabel, inputStream, length);
	}

	@Override
	public void updateBlob(String columnLabel, InputStream inputStream) throws SQLException
	{
		inner.updateBlob(columnLabel, inputStream);
	}

	@Override
	public void updateBlob(String columnLabel, Blob x) throws SQLException
	{
		inner.updateBlob(columnLabel, x);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream, long length) throws SQLException
	{
		inner.updateBlob(columnIndex, inputStream, length);
	}

	@Override
	public void updateBlob(int columnIndex, InputStream inputStream) throws SQLException
	{
		inner.updateBlob(columnIndex, inputStream);
	}

	@Override
	public void updateBlob(int columnIndex, Blob x) throws SQLException
	{
		// Sets the column from an existing Blob; the stream forms above build one from bytes.
		inner.updateBlob(columnIndex, x);
	}

	@Override
	public void updateBoolean(String columnLabel, boolean x) throws SQLException
	{
		inner.updateBoolean(columnLabel, x);
	}

	@Override
	public void updateBoolean(int columnIndex, boolean x) throws SQLException
	{
		inner.updateBoolean(columnIndex, x);
	}

	@Override
	public void updateByte(String columnLabel, byte x) throws SQLException
	{
		inner.updateByte(columnLabel, x);
	}

	@Override
	public void updateByte(int columnIndex, byte x) throws SQLException
	{
		inner.updateByte(columnIndex, x);
	}

	@Override
	public void updateBytes(String columnLabel, byte[] x) throws SQLException
	{
		inner.updateBytes(columnLabel, x);
	}

	@Override
	public void updateBytes(int columnIndex, byte[] x) throws SQLException
	{
		inner.updateBytes(columnIndex, x);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, int length) throws SQLException
	{
		inner.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		inner.updateCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		inner.updateCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, int length) throws SQLException
	{
		inner.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		inner.updateCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		inner.updateCharacterStream(columnIndex, x);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		inner.updateClob(columnLabel, reader, length);
	}

	@Override
	public void updateClob(String columnLabel, Reader reader) throws SQLException
	{
		inner.updateClob(columnLabel, reader);
	}

	@Override
	public void updateClob(String columnLabel, Clob x) throws SQLException
	{
		inner.updateClob(columnLabel, x);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		inner.updateClob(columnIndex, reader, length);
	}

	@Override
	public void updateClob(int columnIndex, Reader reader) throws SQLException
	{
		inner.updateClob(columnIndex, reader);
	}

	@Override
	public void updateClob(int columnIndex, Clob x) throws SQLException
	{
		inner.updateClob(columnIndex, x);
	}

	@Override
	public void updateDate(String columnLabel, Date x) throws SQLException
	{
		// No Calendar form exists for updates; the driver uses its own time zone handling.
		inner.updateDate(columnLabel, x);
	}

	@Override
	public void updateDate(int columnIndex, Date x) throws SQLException
	{
		inner.updateDate(columnIndex, x);
	}

	@Override
	public void updateDouble(String columnLabel, double x) throws SQLException
	{
		inner.updateDouble(columnLabel, x);
	}

	@Override
	public void updateDouble(int columnIndex, double x) throws SQLException
	{
		inner.updateDouble(columnIndex, x);
	}

	@Override
	public void updateFloat(String columnLabel, float x) throws SQLException
	{
		inner.updateFloat(columnLabel, x);
	}

	@Override
	public void updateFloat(int columnIndex, float x) throws SQLException
	{
		inner.updateFloat(columnIndex, x);
	}

	@Override
	public void updateInt(String columnLabel, int x) throws SQLException
	{
		inner.updateInt(columnLabel, x);
	}

	@Override
	public void updateInt(int columnIndex, int x) throws SQLException
	{
		inner.updateInt(columnIndex, x);
	}

	@Override
	public void updateLong(String columnLabel, long x) throws SQLException
	{
		inner.updateLong(columnLabel, x);
	}

	@Override
	public void updateLong(int columnIndex, long x) throws SQLException
	{
		inner.updateLong(columnIndex, x);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader, long length) throws SQLException
	{
		inner.updateNCharacterStream(columnLabel, reader, length);
	}

	@Override
	public void updateNCharacterStream(String columnLabel, Reader reader) throws SQLException
	{
		inner.updateNCharacterStream(columnLabel, reader);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x, long length) throws SQLException
	{
		inner.updateNCharacterStream(columnIndex, x, length);
	}

	@Override
	public void updateNCharacterStream(int columnIndex, Reader x) throws SQLException
	{
		inner.updateNCharacterStream(columnIndex, x);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader, long length) throws SQLException
	{
		inner.updateNClob(columnLabel, reader, length);
	}

	@Override
	public void updateNClob(String columnLabel, Reader reader) throws SQLException
	{
		inner.updateNClob(columnLabel, reader);
	}

	@Override
	public void updateNClob(String columnLabel, NClob nClob) throws SQLException
	{
		inner.updateNClob(columnLabel, nClob);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader, long length) throws SQLException
	{
		inner.updateNClob(columnIndex, reader, length);
	}

	@Override
	public void updateNClob(int columnIndex, Reader reader) throws SQLException
	{
		inner.updateNClob(columnIndex, reader);
	}

	@Override
	public void updateNClob(int columnIndex, NClob nClob) throws SQLException
	{
		inner.updateNClob(columnIndex, nClob);
	}

	@Override
	public void updateNString(String columnLabel, String nString) throws SQLException
	{
		inner.updateNString(columnLabel, nString);
	}

	@Override
	public void updateNString(int columnIndex, String nString) throws SQLException
	{
		inner.updateNString(columnIndex, nString);
	}

	@Override
	public void updateNull(String columnLabel) throws SQLException
	{
		inner.updateNull(columnLabel);
	}

	@Override
	public void updateNull(int columnIndex) throws SQLException
	{
		// Sets the column to SQL NULL in the current or insert row; the database sees it on
		// updateRow or insertRow.
		inner.updateNull(columnIndex);
	}

	@Override
	public void updateObject(String columnLabel, Object x, int scaleOrLength) throws SQLException
	{
		// For DECIMAL and NUMERIC, scaleOrLength is the number of digits after the point; for
		// streams and readers it is the length.
		inner.updateObject(columnLabel, x, scaleOrLength);
	}

	@Override
	public void updateObject(String columnLabel, Object x) throws SQLException
	{
		inner.updateObject(columnLabel, x);
	}

	@Override
	public void updateObject(int columnIndex, Object x, int scaleOrLength) throws SQLException
	{
		inner.updateObject(columnIndex, x, scaleOrLength);
	}

	@Override
	public void updateObject(int columnIndex, Object x) throws SQLException
	{
		inner.updateObject(columnIndex, x);
	}

	@Override
	public void updateRef(String columnLabel, Ref x) throws SQLException
	{
		inner.updateRef(columnLabel, x);
	}

	@Override
	public void updateRef(int columnIndex, Ref x) throws SQLException
	{
		inner.updateRef(columnIndex, x);
	}

	@Override
	public void updateRow() throws SQLException
	{
		// Writes the update calls made on the current row to the database; it throws when the
		// cursor is on the insert row.
		inner.updateRow();
	}

	@Override
	public void updateRowId(String columnLabel, RowId x) throws SQLException
	{
		inner.updateRowId(columnLabel, x);
	}

	@Override
	public void updateRowId(int columnIndex, RowId x) throws SQLException
	{
		inner.updateRowId(columnIndex, x);
	}

	@Override
	public void updateSQLXML(String columnLabel, SQLXML xmlObject) throws SQLException
	{
		inner.updateSQLXML(columnLabel, xmlObject);
	}

	@Override
	public void updateSQLXML(int columnIndex, SQLXML xmlObject) throws SQLException
	{
		inner.updateSQLXML(columnIndex, xmlObject);
	}

	@Override
	public void updateShort(String columnLabel, short x) throws SQLException
	{
		inner.updateShort(columnLabel, x);
	}

	@Override
	public void updateShort(int columnIndex, short x) throws SQLException
	{
		inner.updateShort(columnIndex, x);
	}

	@Override
	public void updateString(String columnLabel, String x) throws SQLException
	{
		inner.updateString(columnLabel, x);
	}

	@Override
	public void updateString(int columnIndex, String x) throws SQLException
	{
		inner.updateString(columnIndex, x);
	}

	@Override
	public void updateTime(String columnLabel, Time x) throws SQLException
	{
		inner.updateTime(columnLabel, x);
	}

	@Override
	public void updateTime(int columnIndex, Time x) throws SQLException
	{
		inner.updateTime(columnIndex, x);
	}

	@Override
	public void updateTimestamp(String columnLabel, Timestamp x) throws SQLException
	{
		inner.updateTimestamp(columnLabel, x);
	}

	@Override
	public void updateTimestamp(int columnIndex, Timestamp x) throws SQLException
	{
		inner.updateTimestamp(columnIndex, x);
	}

	@Override
	public boolean wasNull() throws SQLException
	{
		// Reports whether the last column read on inner was SQL NULL. Each getter here is a single
		// forward, so the last read the caller made is the last read inner saw, unless an override
		// reads other columns before returning.
		return inner.wasNull();
	}
}
