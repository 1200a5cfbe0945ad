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

/**
 * Provides methods to work with databases (creates SQL for expressions, executes queries etc).
 */
public final class DatabaseUtils
{
	private static final Log log = LogFactory.getLog(DatabaseUtils.class);

	/**
	 * Minimal value for field of int type which could be inserted into the DB.<br/>
	 * -((2^31)-3)
	 */
	public final static int DATABASE_MIN_INTEGER_VALUE = -2147483645;

	/**
	 * Maximal value for field of int type which could be inserted into the DB.<br/>
	 * (2^31)-4
	 */
	public final static int DATABASE_MAX_INTEGER_VALUE = 2147483644;

	/**
	 * Upper bound for the byte estimate. Every Java char encodes to at most 3 UTF-8 bytes. A
	 * surrogate pair takes 4 bytes for 2 chars, so 3 per char still holds.
	 */
	private static final int MAX_UTF8_BYTES_PER_CHAR = 3;

	/**
	 * Number of milliseconds since January 1, 1970, 00:00:00 UTC
	 */
	public static final long UNIX_EPOCH_TIMEZONE_OFFSET = UtcDateUtils.UTC(UtcDateUtils.createYear(1970), 0, 1)
			.getTime();

	/**
	 * Converts UNIX time in milliseconds to UNIX time in seconds.
	 *
	 * @param timeDifference
	 * @return number of seconds since January 1, 1970, 00:00:00 GMT
	 */
	public static long convertMillisToUnixSeconds(long timeDifference) {
		// Integer division truncates toward zero: 1999 ms gives 1 s, and -1999 ms gives -1 s.
		return timeDifference / 1000;
	}

	/**
	 * Converts Date to UNIX time in seconds.
	 *
	 * @param date
	 * @return number of seconds since January 1, 1970, 00:00:00 GMT
	 */
	public static long convertDateToUnixSeconds(Date date) {
		return convertMillisToUnixSeconds(date.getTime());
	}

	/**
	 * Converts UNIX time in seconds to Date
	 *
	 * @param unixSeconds unix time in seconds.
	 * @return date.
	 */
	public static Date convertUnixSecondsToDate(long unixSeconds) {
		// Sub-second precision dropped when converting to seconds is not recovered: 1500 ms
		// becomes 1 s and then 1000 ms.
		return UtcDateUtils.UTC(unixSeconds * 1000);
	}

	/**
	 * Returns SQL string directly representing the value. The value can be numeric, or string.
	 * If its length is higher than limit for the field, the value is trimmed.
	 *
	 * @param dialect The database dialect.
	 * @param field   Metadata about the field.
	 * @param value   The raw value to be put in SQL.
	 * @return The final SQL containing the correctly trimmed and escaped field.
	 */
	public static String getSqlConstant(IDatabaseDialect dialect, DataFieldInfo field, Object value) {
		// The validator's max is both the numeric upper bound and, for string values, the
		// byte-length limit. With no field or no validator, the database int limits and the
		// dialect string limits apply.
		DataValidator validator = field == null ? null : field.getValidator();

		if (value instanceof Number) {
			int minValue = (validator == null) ? DATABASE_MIN_INTEGER_VALUE : validator.min;
			int maxValue = (validator == null) ? DATABASE_MAX_INTEGER_VALUE : validator.max;

			// Widening to long lets out-of-range values be clamped instead of wrapping. A
			// fractional Number such as 2.7 is truncated to 2 first.
			long x = ((Number) value).longValue();

			// The minimum is applied before the maximum, so if a validator's min exceeds its max,
			// the max wins.
			if (x < minValue) {
				log.warn("Limiting integer value to " + minValue + "; given " + x + " for field " + field);
				x = minValue;
			}
			if (x > maxValue) {
				log.warn("Limiting integer value to " + maxValue + "; given " + x + " for field " + field);
				x = maxValue;
			}

			// Integer value lies exactly within its range -- it's safe to cast it to int
			return dialect.getIntegerConstant((int) x);
		}

		if (value instanceof Date) {
			return dialect.getDateConstant((Date) value);
		}

		// Non-numeric, not a date - handle as string
		return getSqlConstant(dialect,
				validator == null ? null : validator.max,
				value.toString(),
				String.valueOf(field));
	}

	/**
	 * Returns SQL string directly representing the value. The value can be numeric, or string.
	 * If its length is higher than limit for the field, the value is trimmed.
	 *
	 * @param dialect The database dialect.
	 * @param maxLength Limit out the value to return to this many bytes (1-3 bytes per UTF8 character).
	 * @param value Insert this.
	 * @param fieldInfo The field to insert it into.
	 * @return The SQL for that string.
	 */
	public static String getSqlConstant(IDatabaseDialect dialect, Integer maxLength, String value, String fieldInfo) {
		// A null value throws NullPointerException here.
		String str = value.toString();
		final int maxLengthBytes;
		// null means the dialect's normal-string length. Zero or negative means the big-string
		// length. A positive limit is still capped by the big-string length: 10000 with a big
		// limit of 4000 gives 4000.
		if (maxLength == null) {
			maxLengthBytes = dialect.getMaximumNormalStringLength();
		} else if (maxLength <= 0) {
			maxLengthBytes = dialect.getMaximumBigStringLength();
		} else {
			maxLengthBytes = Math.min(dialect.getMaximumBigStringLength(), maxLength);
		}

		int maxLengthChars = getMaxCharsLimitedByUtf8Length(str, maxLengthBytes);
		if (str.length() > maxLengthChars) {
			log.warn("Limiting string length to " + maxLengthBytes + " utf8 bytes / " +
					maxLengthChars + " chars; given " + str.length() + " chars for field " + fieldInfo);

			str = Strings.getLimitedLengthString(str, maxLengthChars);
		}

		return dialect.getStringConstant(str);
	}

	/**
	 * Returns the maximum number of chars in the given string that will fit into the
	 * given number of UTF8 bytes.
	 * @param str Check this string.
	 * @param limit It must fit into this many UTF8 bytes.
	 * @return The maximum number of characters of the string that fit into that many bytes.
	 */
	/*package*/ static int getMaxCharsLimitedByUtf8Length(String str, int limit) {
		// A null or empty string keeps 0 chars, whatever the limit.
		if (StringUtils.isEmpty(str)) {
			return 0;
		}

		// Optimization: even at 3 bytes per char the whole string fits
		if (str.length() * MAX_UTF8_BYTES_PER_CHAR <= limit) {
			return str.length();
		}

		// Maps a prefix length in chars to its exact length in UTF8 bytes
		MonotonicallyIncreasingIntegerFunction charsToBytesMapper = new MonotonicallyIncreasingIntegerFunction() {
			@Override
			public int f(int x) {
				try {
					return str.substring(0, x).getBytes("UTF-8").length;
				} catch (UnsupportedEncodingException e) {
					// UTF-8 is a charset every Java platform must support, so this branch is not
					// expected to run.
					return -1;
				}
			}
		};

		// Exact check on the whole string before searching. The 3-bytes-per-char estimate can
		// reject strings that do fit: 100 ASCII chars with limit 200 fail 100*3 <= 200 but need
		// only 100 bytes.
		if (charsToBytesMapper.f(str.length()) <= limit) {
			return str.length();
		}

		// Binary search for the prefix length whose byte length matches the limit. At least
		// (limit / MAX_UTF8_BYTES_PER_CHAR) chars always fit, and no more than limit chars can fit.
		Pair<Integer, Integer> result = charsToBytesMapper.binarySearch(
				limit, limit / MAX_UTF8_BYTES_PER_CHAR, Math.min(str.length(), limit));

		// The search returns a (chars, bytes) pair. If no prefix hits the limit exactly because a
		// multi-byte char straddles it, the found prefix can overshoot by one char. For example,
		// with limit 4 on "aé€" the prefixes take 1, 3 and 6 bytes, so a result of 3 chars / 6
		// bytes is backed off to 2 chars.
		int chars = result.getA();
		if (result.getB() > limit) {
			// The found prefix is one char too long
			chars--;
		}

		// Never return a negative count
		return Math.max(0, chars);
	}

	/**
	 * Returns the given value as an integer string, or null if it is neither an Integer
	 * nor a string holding a valid integer.
	 * Use mostly for initial values in configuration.
	 */
	public static String getIntegerString(Object defaultValue) {
		String value = null;
		if (defaultValue instanceof Integer) {
			value = defaultValue.toString();
		} else if (defaultValue instanceof String) {
			String defaultString = (String)defaultValue;
			// A string of only zeros such as "000" is mapped to "0" explicitly. A 0 from
			// parseInteger is also its fallback for unparsable input, so it alone cannot tell "0"
			// from "abc". Empty strings, unparsable strings and non-Integer, non-String values all
			// give null.
			if (defaultString.length() > 0 && StringUtils.containsOnly(defaultString, "0")) {
				value = "0";
			}
			else {
				int defaultInt = NumberUtils.parseInteger(defaultString, 0);
				if (defaultInt != 0) {
					value = Integer.toString(defaultInt);
				}
			}
		}

		return value;
	}

	/**
	 * Executes a scalar statement (i.e. a statement that returns either a row with one column, or no rows at all)
	 * and return the value of that column on success, or the default value if no rows are present.
	 * This method does not throw any SQL exceptions.
	 * @param connection The connection to use.
	 * @param sql The SQL to execute.
	 * @param defaultValue The value to return on error.
	 * @return The scalar value on success, the default value on error.
	 */
	public static Object executeScalarNoThrow(Connection connection, String sql, Object defaultValue) {
		try {
			return executeScalar(connection, sql, defaultValue);
		} catch (SQLException e) {
			// Only SQLException is mapped to defaultValue; runtime exceptions still propagate.
			// Callers cannot tell an error from an empty result.
			return defaultValue;
		}
	}

	/**
	 * Executes a scalar statement (i.e. a statement that returns either a row with one column, or no rows at all)
	 * and return the value of that column on success, or the default value if no rows are present. Any errors are rethrown.
	 * @param connection The connection to use.
	 * @param sql The SQL to execute.
	 * @param defaultValue The value to return if no rows.
	 * @return The scalar value on success, the default value if no rows.
	 * @throws SQLException On SQL errors.
	 */
	public static Object executeScalar(Connection connection, String sql, Object defaultValue) throws SQLException {
		Statement stmt = null;
		try {
			stmt = connection.createStatement();
			// Only the first row is needed. Further rows are dropped by the driver rather than
			// returned.
			stmt.setMaxRows(1);
			// The ResultSet is not closed separately; closing its Statement in the finally block
			// closes it too.
			ResultSet resultSet = stmt.executeQuery(sql);
			if (resultSet.next()) {
				// A SQL NULL in the first row returns null, not defaultValue.
				return resultSet.getObject(1);
			}

			return defaultValue;

		} finally {
			// Close failures are swallowed so they never replace the query result or the original
			// exception.
			try {
				if (stmt != null) {
					stmt.close();
				}
			} catch (SQLException ee) {
				// IGNORED
			}
		}
	}

	/**
	 * Returns a list of human-readable values describing the JDBC-provided information of the given connection.
	 * This includes JDBC versions, connection URLs, driver names and versions, and database server product names
	 * and versions.
	 * Values are returned in a LinkedHashMap so that they can be used in for loops and come out in the correct
	 * order.
	 * @param connection Get meta-data about this connection.
	 * @return The human-readable data, in a deterministic order.
	 * @throws SQLException if problems getting data from the connection.
	 */
	public static Map<String, String> getHumanReadableConnectionInfo(Connection connection) throws SQLException {
		Map<String, String> map = new LinkedHashMap<String, String>();

		DatabaseMetaData metaData = connection.getMetaData();
		map.put("JDBC", "v"+metaData.getJDBCMajorVersion() + "." + metaData.getJDBCMinorVersion());
		map.put("JDBC Connection URL", metaData.getURL());
		map.put("JDBC Driver", metaData.getDriverName());
		map.put("JDBC Driver Version", metaData.getDriverVersion());
		map.put("Database Server", metaData.getDatabaseProductName() + " v" + metaData.getDatabaseProductVersion());

		return map;
	}

	/**
	 * A convenience class to provide a query result stream from a list of data arrays. The
	 * last null is not required.
	 */
	public static class ListQueryResultIterator implements IQueryResultStream {
		/**
		 * Stays null for a null list, and read() then acts as an empty stream.
		 */
		Iterator<Object[]> resultsIterator;
		boolean closed = false;

		public ListQueryResultIterator(List<Object[]> results) {
			if (results != null) {
				resultsIterator = results.iterator();
			}
		}

		@Override
		public Object[] read() {
			checkClosed();

			if (resultsIterator != null && resultsIterator.hasNext()) {
				return resultsIterator.next();
			}
			// null marks the end of the stream. A null element inside the list is
			// indistinguishable from the end.
			return null;
		}

		@Override
		public void close() {
			// close() works once: a second close, or any read after close, throws
			// IllegalStateException.
			checkClosed();
			closed = true;
		}

		@Override
		public String[] getColumnNames() {
			throw new UnsupportedOperationException();
		}

		void checkClosed() {
			if (closed) {
				throw new IllegalStateException();
			}
		}
	}
}
