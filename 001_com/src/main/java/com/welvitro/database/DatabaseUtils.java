/*
 * Turns Java values into SQL literals through an IDatabaseDialect, clamping integers to a
 * validator's range or the database-wide range and cutting strings to a UTF-8 byte budget.
 * getSqlConstant picks the literal kind from the value's runtime type and passes other values on
 * to getSqlStringValue. That method relies on getMaxCharsLimitedByUtf8Length to turn the byte
 * budget into a char count. The other helpers stand alone: Unix-seconds conversion, default-value
 * parsing, single-value queries, an in-memory query stream and connection metadata for display.
 */
package com.welvitro.database;

import com.welvitro.ccollab.database.IQueryResultStream;
import com.welvitro.ccollab.datamodel.internal.DataFieldInfo;
import com.welvitro.ccollab.datamodel.internal.DataValidator;
import com.welvitro.collections.MonotonicallyIncreasingIntegerFunction;
import com.welvitro.collections.Pair;
import com.welvitro.util.NumberUtils;
import com.welvitro.util.Strings;
import com.welvitro.util.UtcDateUtils;

import java.io.UnsupportedEncodingException;
import java.sql.Connection;
import java.sql.DatabaseMetaData;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;
import java.util.Date;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public final class DatabaseUtils
{
	public static final String DATABASE_SERVER_PROPERTY_NAME = "Database Server";

	private static final int MAX_UTF8_BYTES_PER_CHAR = 3;

	/**
	 * Integer division truncates toward zero, so 1999 ms gives 1 and -1500 ms gives -1. Converting
	 * back drops the sub-second part.
	 */
	public static long convertMillisToUnixSeconds(long millis) {
		return millis / 1000;
	}
	
	public static long convertDateToUnixSeconds(Date date) {
		return convertMillisToUnixSeconds(date.getTime());
	}

	public static Date convertUnixSecondsToDate(long unixSeconds){
		return UtcDateUtils.UTC(unixSeconds * 1000);
	}

	/**
	 * Millisecond value of the UNIX epoch (1970-01-01 UTC).
	 */
	public static final long UNIX_EPOCH_TIMEZONE_OFFSET = UtcDateUtils.UTC(UtcDateUtils.createYear(1970), 0, 1).getTime();

	/**
	 * Minimum integer value for all supported databases.
	 */
	public static final int DATABASE_MIN_INTEGER_VALUE = -Integer.MAX_VALUE + 2;

	/**
	 * Maximum integer value for all supported databases.
	 */
	public static final int DATABASE_MAX_INTEGER_VALUE = Integer.MAX_VALUE - 3;

	private static final Log log = LogFactory.getLog(DatabaseUtils.class);

	/**
	 * validator.min and validator.max bound numbers, while for other values max is passed on as
	 * the string limit. value must not be null, since the fallback branch calls toString on it.
	 */
	public static String getSqlConstant(IDatabaseDialect dialect, DataFieldInfo field, Object value)
	{
		DataValidator validator = (field == null) ? null : field.getValidator();

		if (value instanceof Number)
		{
			int minValue = (validator == null) ? DATABASE_MIN_INTEGER_VALUE : validator.min;
			int maxValue = (validator == null) ? DATABASE_MAX_INTEGER_VALUE : validator.max;
			// Clamping happens in long before the int cast. So 5000000000 with no validator
			// becomes 2147483644, with a warning, rather than wrapping around.
			long x = ((Number)value).longValue();

			if (x < minValue)
			{
				log.warn("Limiting integer value to " + minValue + "; given " + x + " for field " + field);
				x = minValue;
			}

			if (x > maxValue)
			{
				log.warn("Limiting integer value to " + maxValue + "; given " + x + " for field " + field);
				x = maxValue;
			}

			return dialect.getIntegerConstant((int)x);
		}
		else if (value instanceof Date)
		{
			return dialect.getDateConstant((Date) value);
		}
		else
		{
			String fieldName = (field != null) ? field.getName() : "";
			return getSqlStringValue(dialect, (validator == null) ? null : validator.max, value.toString(), fieldName);
		}
	}

	public static String getSqlStringValue(IDatabaseDialect dialect, Integer maxLength, String value, String fieldName)
	{
		String text = value.toString();

		// A null maxLength picks the normal string limit, and zero or less picks the big string
		// limit. Any positive value is capped by the big limit. The result counts UTF-8 bytes, not
		// chars.
		int maxLengthBytes;
		if (maxLength == null)
			maxLengthBytes = dialect.getMaximumNormalStringLength();
		else if (maxLength <= 0)
			maxLengthBytes = dialect.getMaximumBigStringLength();
		else
			maxLengthBytes = Math.min(dialect.getMaximumBigStringLength(), maxLength);

		int maxLengthChars = getMaxCharsLimitedByUtf8Length(text, maxLengthBytes);

		int sourceStringLength = text.length();
		if (sourceStringLength > maxLengthChars)
		{
			log.warn("Limiting string length to " + maxLengthBytes + " utf8 bytes / "
					+ maxLengthChars + " chars; given " + sourceStringLength + " chars for field " + fieldName);
			text = Strings.getLimitedLengthString(text, maxLengthChars);
		}

		return dialect.getStringConstant(text);
	}

	/**
	 * Returns the largest prefix length, in chars, whose UTF-8 encoding fits in limit bytes; null
	 * or empty text gives 0.
	 */
	static int getMaxCharsLimitedByUtf8Length(final String text, final int limit)
	{
		if (StringUtils.isEmpty(text))
			return 0;

		// A Java char encodes to at most three UTF-8 bytes, so when even that worst case fits, the
		// whole text fits.
		if (text.length() * MAX_UTF8_BYTES_PER_CHAR <= limit)
			/* heuristic optimization for the most common cases */
			return text.length();

		/* tricky way to handle the fact that some characters are not one byte each */
		MonotonicallyIncreasingIntegerFunction charsToBytesMapper = new MonotonicallyIncreasingIntegerFunction()
		{
			@Override
			public int f(int x)
			{
				try
				{
					return text.substring(0, x).getBytes("UTF-8").length;
				}
				catch (UnsupportedEncodingException e)
				{
					return -1;
				}
			}
		};

		if (charsToBytesMapper.f(text.length()) <= limit)
			/* another optimization for slightly less common cases (but still relatively likely) */
			return text.length();

		// The search range is sound: limit / 3 chars never exceed limit bytes, and since each char
		// needs at least one byte, no more than limit chars can fit. The pair's first value is
		// taken as a char count and its second as that prefix's byte count. If that byte count is
		// over the limit, one char is dropped.
		Pair<Integer,Integer> result = charsToBytesMapper.binarySearch(limit, limit / 3, Math.min(text.length(), limit));
		int chars = result.getA();
		if (result.getB() > limit)
			--chars;
		return Math.max(0,  chars);
	}

	/**
	 * Returns integer text for a default value, or null when none is usable: "000" gives "0" and
	 * "42" gives "42", while "abc" and any object that is neither Integer nor String give null.
	 * The all-zeros check is needed because the parser's fallback of 0 cannot tell "0" from text
	 * it could not parse.
	 */
	public static String getIntegerString(Object defaultValue)
	{
		if (defaultValue instanceof Integer)
		{
			return defaultValue.toString();
		}
		else if (defaultValue instanceof String)
		{
			String defaultString = (String) defaultValue;
			if (defaultString.length() > 0 && StringUtils.containsOnly(defaultString, "0"))
			{
				return "0";
			}

			int defaultInt = NumberUtils.parseInteger(defaultString, 0);
			if (defaultInt != 0)
				return Integer.toString(defaultInt);

		}
		return null;
	}

	/**
	 * Only SQLException is swallowed; runtime exceptions still propagate.
	 */
	public static Object executeScalarNoThrow(Connection conn, String query, Object defaultValue)
	{
		try
		{
			return executeScalar(conn, query, defaultValue);
		}
		catch (SQLException e)
		{
			return defaultValue;
		}
	}

	/**
	 * Returns the first column of the first row, or defaultValue when there are no rows. A row
	 * holding SQL NULL returns null, not the default. The result set and the statement are both
	 * closed on return.
	 */
	public static Object executeScalar(Connection conn, String query, Object defaultValue) throws SQLException
	{
		try (Statement stmt = conn.createStatement())
		{
			try (ResultSet rs = stmt.executeQuery(query))
			{
				stmt.setMaxRows(1);
				if (rs.next())
					return rs.getObject(1);
				else
					return defaultValue;
			}
		}

	}

	/**
	 * Serves a list of rows already in memory as an IQueryResultStream. A null list acts as empty,
	 * and read returns null once rows run out. Any read, or a second close, after close throws
	 * IllegalStateException.
	 */
	public static class ListQueryResultIterator implements IQueryResultStream
	{
		Iterator<Object[]> resultsIterator;
		boolean closed = false;

		public ListQueryResultIterator(List<Object[]> results)
		{
			if (results != null)
				resultsIterator = results.iterator();
		}

		@Override
		public Object[] read()
		{
			checkClosed();
			if (resultsIterator != null && resultsIterator.hasNext())
				return resultsIterator.next();
			return null;
		}

		@Override
		public void close()
		{
			checkClosed();
			closed = true;
		}

		@Override
		public String[] getColumnNames()
		{
			throw new UnsupportedOperationException();
		}

		void checkClosed()
		{
			if (closed)
				throw new IllegalStateException();
		}
	}

	/**
	 * LinkedHashMap keeps the entries in the order they were added for display.
	 */
	public static Map<String,String> getHumanReadableConnectionInfo(Connection conn) throws SQLException
	{
		Map<String,String> map = new LinkedHashMap<String,String>();

		DatabaseMetaData databaseMeta = conn.getMetaData();
		map.put("JDBC", "v" + databaseMeta.getJDBCMajorVersion() + "." + databaseMeta.getJDBCMinorVersion());
		map.put("JDBC Connection URL", databaseMeta.getURL());
		map.put("JDBC Driver", databaseMeta.getDriverName());
		map.put("JDBC Driver Version", databaseMeta.getDriverVersion());
		map.put(DATABASE_SERVER_PROPERTY_NAME, databaseMeta.getDatabaseProductName() + " v" + databaseMeta.getDatabaseProductVersion());

		return map;
	}
}
