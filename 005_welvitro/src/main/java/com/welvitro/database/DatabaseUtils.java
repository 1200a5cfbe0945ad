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
 * General utility functions for working with JDBC.
 */
public final class DatabaseUtils
{
	/**
	 * The smallest integer value written to the database.
	 */
	 public final static int DATABASE_MIN_INTEGER_VALUE = -2147483645;
	
	/**
	 * The largest integer value written to the database.
	 */
	 public final static int DATABASE_MAX_INTEGER_VALUE = 2147483644;

    /**
     * UNIX epoch: i.e. Jan 1, 1970 in GMT / UTC.
     */
    public static final long UNIX_EPOCH_TIMEZONE_OFFSET = UtcDateUtils.UTC(UtcDateUtils.createYear(1970), 0, 1).getTime();
	
	/**
	* Extract the UNIX version of the given Java Date in seconds.
	* This is useful for DB numerical fields containing date values.
	* @param millis is the time in millis as returned by Date.getTime()
	* @return a value in seconds
	*/	
	public static long convertMillisToUnixSeconds(long millis) {
		// Integer division truncates toward zero: 1999 ms gives 1, and -1500 ms gives -1, not -2.
		return millis / 1000L;
	}

	public static long convertDateToUnixSeconds(Date date) {
	    // date must not be null.
	    return convertMillisToUnixSeconds(date.getTime());
	}
	
	/**
	 * Return a Date object for the given UNIX time value (in seconds).
     *
	 * @param unixSeconds is the unix date value (in seconds)
     * @return a date object
	 */
	public static Date convertUnixSecondsToDate(long unixSeconds) {
		// Round-trips with convertMillisToUnixSeconds only to whole seconds.
		return UtcDateUtils.UTC(unixSeconds * 1000L);
	}

	/** Maximum number of bytes required for each character in a string. */
	private static final int MAX_UTF8_BYTES_PER_CHAR = 3;

    /**
     * Numbers are clamped to the validator's min and max, or to the database limits when there is
     * no validator. longValue drops any fraction, so 3.9 becomes 3. Clamping happens on the long
     * before the int cast, so 5000000000 with no validator becomes 2147483644 rather than
     * wrapping. Dates go to the dialect. Any other value goes through toString, so value must not
     * be null; field may be null.
     */
    public static String getSqlConstant(IDatabaseDialect dialect, DataFieldInfo field, Object value)
    {
        DataValidator validator = field == null ? null : field.getValidator();
        if(value instanceof Number)
        {
            // Integer or floating point value, limited to the field's range.
            int minValue = validator == null ? DatabaseUtils.DATABASE_MIN_INTEGER_VALUE : validator.min;
            int maxValue = validator == null ? DatabaseUtils.DATABASE_MAX_INTEGER_VALUE : validator.max;
            long x = ((Number)value).longValue();
            if (x < minValue) {
                log.warn("Limiting integer value to " + minValue + "; given " + x + " for field " + field);
                x = minValue;
            }
            if(x > maxValue) {
                log.warn("Limiting integer value to " + maxValue + "; given " + x + " for field " + field);
                x = maxValue;
            }
            return dialect.getIntegerConstant((int)x);
        }
        else if(value instanceof Date) return dialect.getDateConstant((Date)value);
        else
        {
            String text = value.toString();
            int maxLengthBytes; // in utf-8 bytes
            // The limit is in UTF-8 bytes. validator.max <= 0 means unlimited in the dataset but
            // still capped for SQL.
            if(validator == null) {
                // For data types that are quoted, make sure they don't exceed their maximum length constraint.
                maxLengthBytes = dialect.getMaximumNormalStringLength();
            } else if(validator.max <= 0) {
                // It's unlimited length in the dataset, but we still have to limit it for SQL
                maxLengthBytes = dialect.getMaximumBigStringLength();
            } else {
                // Must be limited to the length for both the database field and dialect.
                maxLengthBytes = Math.min(dialect.getMaximumBigStringLength(), validator.max);
            }
            // For example, "€€€€" is 12 UTF-8 bytes, so a 10-byte limit keeps 3 characters.
            int maxLengthChars = getMaxCharsLimitedByUtf8Length(text, maxLengthBytes);
            if(text.length() > maxLengthChars)
            {
                // The string is too long, so shorten the length.
                log.warn("Limiting string length to " + maxLengthBytes +" utf8 bytes / " + maxLengthChars
                    + " chars; given " + text.length() + " chars for field " + field);
                text = Strings.getLimitedLengthString(text, maxLengthChars);
            }
            //Do not debug-print variable `text`; it could be very long.
            return dialect.getStringConstant(text);
        }
    }

    /**
     * Returns the largest prefix length whose UTF-8 encoding fits in limit bytes; null or empty
     * text gives 0. Each UTF-16 char encodes to at most 3 bytes (a surrogate pair is 4 bytes for 2
     * chars), so length * 3 <= limit always fits.
     */
    static int getMaxCharsLimitedByUtf8Length(final String text, final int limit) {
        if(StringUtils.isEmpty(text)) {
            return 0;
        } else if(text.length() * MAX_UTF8_BYTES_PER_CHAR <= limit) {
            // Optimization for the common case.
            return text.length();
        } else {
            // The prefix byte count grows with prefix length, which the binary search relies on.
            MonotonicallyIncreasingIntegerFunction charsToBytesMapper = new MonotonicallyIncreasingIntegerFunction() {
                public int f(int x) {
                    try {
                        // The number of UTF-8 bytes is found by encoding the prefix.
                        return text.substring(0, x).getBytes("UTF-8").length;
                    } catch(UnsupportedEncodingException e) {
                        // Invalid string character encoding.
                        return -1;
                    }
                }
            };
            // Encoding the whole text once skips the search when, say, long ASCII text still fits.
            if(charsToBytesMapper.f(text.length()) <= limit) {
                return text.length();
            } else {
                // Bounds: limit / 3 characters always fit, and at most limit characters can, since
                // each takes at least one byte.
                final Pair<Integer,Integer> result = charsToBytesMapper.binarySearch(
                        limit, limit / MAX_UTF8_BYTES_PER_CHAR, Math.min(text.length(), limit));
                int chars = result.getA();
                if(result.getB() > limit) {
                    // can't fit string within the byte limit, take one less than "the closest match" that tries to exceed.
                    --chars;
                }
                // The result is never negative.
                return Math.max(0, chars);
            }
        }
    }

    /**
     * An Integer gives its text and a string of only zeros gives "0". Any other string gives its
     * value only when it parses to nonzero, because 0 is also the parse fallback. "abc", null and
     * other types such as Long give null.
     */
    public static String getIntegerString(Object defaultValue) {
        if (defaultValue instanceof Integer) {
            return defaultValue.toString();
        } else if (defaultValue instanceof String) {
            String defaultString = (String) defaultValue;
            if (defaultString.length() > 0 && StringUtils.containsOnly(defaultString, "0")) {
                return "0"; // a string of zeros means zero
            }
            int defaultInt = NumberUtils.parseInteger(defaultString, 0);
            if (defaultInt != 0) {
                return Integer.toString(defaultInt);
            }
        }
        return null;
    }
	
	/**
	 * Execute the given query and return the one result.
	 * This is often used for exotic aggregation functions like MIN and MAX, or GROUP_COUNT.
	 * @param query is a string containing the query to execute.
     * @param defaultValue value to return if nothing is found or an exception occurs
	 * @return the one value desired (from column 1), or defaultValue if nothing is found or an exception occurs
	 */
	public static Object executeScalarNoThrow(final Connection conn, final String query, final Object defaultValue) {
	    try {
	        // Only SQLException is swallowed; runtime exceptions still propagate.
	        return executeScalar(conn, query, defaultValue);
	    } catch (final SQLException e) {
	        return defaultValue;
	    }
	}
	
	/**
	 * Execute the given query and return the one result.
	 * This is often used for exotic aggregation functions like MIN and MAX, or GROUP_COUNT.
	 * @param query is a string containing the query to execute.
     * @param defaultValue value to return if the query returns no rows
	 * @return the one value desired (from column 1), or defaultValue if nothing is found.
     * @throws SQLException if there is an error running the query
	 * @see #executeScalarNoThrow(Connection, String, Object)
	 */
    public static Object executeScalar(final Connection conn, final String query, final Object defaultValue)
        throws SQLException {
	    Statement stmt=null;
        try {
            stmt = conn.createStatement();
            // Only the first row is needed. A SQL NULL there returns null, not defaultValue.
            // Closing the statement also closes its ResultSet.
            stmt.setMaxRows(1);
            final ResultSet rs = stmt.executeQuery(query);
            if (rs.next()) {
                return rs.getObject(1); // get the value in column 1
            } else {
                return defaultValue;
            }
        } finally {
            if (stmt != null) {
                try {
                    stmt.close();
                } catch (final SQLException e) {
                    // do nothing
                }
            }
        }
	}
    
    /**
     * Create a human readable connection information map.
     * @param conn JDBC connection
     * @return Human readable String data about the connection information
     * @throws SQLException if there is a problem gathering the database metadata 
     */
    public static Map<String, String> getHumanReadableConnectionInfo(final Connection conn) throws SQLException
    {
    	// LinkedHashMap keeps the entries in insertion order for display.
    	final Map<String, String> info = new LinkedHashMap<String, String>();
        final DatabaseMetaData databaseMeta = conn.getMetaData();
        info.put("JDBC", "v" + databaseMeta.getJDBCMajorVersion() + '.' + databaseMeta.getJDBCMinorVersion());
        info.put("JDBC Connection URL", databaseMeta.getURL());
        info.put("JDBC Driver", databaseMeta.getDriverName());
        info.put("JDBC Driver Version", databaseMeta.getDriverVersion());
        info.put("Database Server", databaseMeta.getDatabaseProductName() + " v" +databaseMeta.getDatabaseProductVersion());
    	return info;
    }

	/**
	 * Simple implementation of an iterator that uses a List as its source.
	 */
	public static class ListQueryResultIterator implements IQueryResultStream
	{
		/**
		 * A null list reads as empty. read returns null at the end. read or close after close,
		 * including a second close, throws IllegalStateException.
		 */
		public ListQueryResultIterator(List<Object[]> results)
		{
            if(results != null) resultsIterator = results.iterator();
		}

		public Object[] read()
        {
            checkClosed();
			if(resultsIterator == null || !resultsIterator.hasNext()) return null;
			return resultsIterator.next();
		}
		
		public void close()
		{
            checkClosed();
		    closed = true;
		}

		public String[] getColumnNames()
		{
			// A plain list carries no column names.
			throw new UnsupportedOperationException();
		}

		void checkClosed() {
            if(closed) throw new IllegalStateException();
        }
		
		Iterator<Object[]> resultsIterator;
        boolean closed = false;
	}

	private final static Log log = LogFactory.getLog(DatabaseUtils.class);
}
