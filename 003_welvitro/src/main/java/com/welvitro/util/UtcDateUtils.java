/*
 * Builds, shifts and formats java.util.Date values against a fixed UTC TimeZone. The UTC factories
 * set calendar fields in UTC, convertToUTC moves an instant by a zone's offset, and
 * changeTimeZoneToUTC keeps the wall-clock fields but reads them as UTC. Year wraps a year number
 * for the factories, and UtcDateFields snapshots a date's UTC fields, rebuilds the date from them
 * and prints them in an ISO-like form.
 */
package com.welvitro.util;

import com.welvitro.annotations.Immutable;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.TimeZone;

/**
 * Contains utility functions for converting times to UTC.
 */
public final class UtcDateUtils
{
	public final static TimeZone UTC_TIMEZONE = TimeZone.getTimeZone( "UTC" );

	/**
	 * UTC fields year 1970, month 0, day 1 at midnight give the Date whose time is 0 ms.
	 */
	public static final Date UNIX_DATE_EPOCH = UTC( createYear( 1970 ), 0, 1 );

	/**
	 * SimpleDateFormat holds mutable state, so getDateString clones it before setting a zone
	 * rather than changing this shared instance.
	 */
	private final static DateFormat FORMAT = new SimpleDateFormat( "EEE MMM dd HH:mm:ss zzz yyyy" );

	public static TimeZone getSystemTimeZone()
	{
		return TimeZone.getDefault();
	}

	public static Date UTC()
	{
		return new Date();
	}

	public static Date UTC( Year year, int month, int day )
	{
		return UTC( year, month, day, 0, 0, 0 );
	}

	public static Date UTC( Year year, int month, int day, int hrs, int min )
	{
		return UTC( year, month, day, hrs, min, 0 );
	}

	/**
	 * Month is zero-based as in Calendar, so 0 is the first month; day starts at 1.
	 */
	public static Date UTC( Year year, int month, int day, int hrs, int min, int sec )
	{
		Calendar calendar = new GregorianCalendar( UTC_TIMEZONE );
		// Starting from 0 makes the milliseconds zero, since the six-field set does not touch
		// them.
		calendar.setTimeInMillis( 0 );
		calendar.set( year.getYearForCalendar(), month, day, hrs, min, sec );
		return calendar.getTime();
	}

	public static Date changeTimeZoneToUTC( Date date )
	{
		return changeTimeZoneToUTC( date, getSystemTimeZone() );
	}

	/**
	 * Keeps the wall-clock reading and changes its zone: 10:30 read in a zone at +02:00 becomes
	 * 10:30 UTC, an instant two hours later.
	 */
	public static Date changeTimeZoneToUTC( Date date, TimeZone timezone )
	{
		Calendar calendar = new GregorianCalendar( UTC_TIMEZONE );
		Calendar sourceCal = new GregorianCalendar( timezone );
		sourceCal.setTime( date );
		calendar.setTimeInMillis( 0 );
		calendar.set( sourceCal.get( Calendar.YEAR ), sourceCal.get( Calendar.MONTH ), sourceCal.get( Calendar.DATE ),
				sourceCal.get( Calendar.HOUR_OF_DAY ), sourceCal.get( Calendar.MINUTE ), sourceCal.get( Calendar.SECOND ) );
		// The six-field set leaves milliseconds at 0, so they are copied separately.
		calendar.set( Calendar.MILLISECOND, sourceCal.get( Calendar.MILLISECOND ) );

		return calendar.getTime();
	}

	public static Date convertToUTC( Date date )
	{
		return convertToUTC( date, getSystemTimeZone() );
	}

	public static Date convertToUTC( Date date, TimeZone timeZone )
	{
		// The offset is taken at the date's own instant, so daylight saving applies; an offset of
		// 3600000 ms moves the result one hour earlier.
		int offset = timeZone.getOffset( date.getTime() );

		Calendar calendar = new GregorianCalendar( UTC_TIMEZONE );
		calendar.setTime( date );
		calendar.add( Calendar.MILLISECOND, -offset );

		return calendar.getTime();
	}

	public static Date UTC( long ticks )
	{
		return new Date( ticks );
	}

	public static String getUTCString( Date date )
	{
		return getDateString( date, UTC_TIMEZONE, FORMAT );
	}

	public static String getUTCString( Date date, DateFormat format )
	{
		return getDateString( date, UTC_TIMEZONE, format );
	}

	public static String getDateString( Date date, TimeZone timezone )
	{
		return getDateString( date, timezone, FORMAT );
	}

	public static String getDateString( Date date, TimeZone timezone, DateFormat format )
	{
		// Cloning keeps setTimeZone from changing the caller's format or the shared FORMAT.
		DateFormat formatCopy = (DateFormat)format.clone();
		formatCopy.setTimeZone( timezone );
		return formatCopy.format( date );
	}

	/**
	 * Create {@link Year} for initializing date.
	 * Use this method if you know the year in AD count, function wil create year from this AD count.
	 * @param year in AD count.
	 * @return {@link Year} instance.
	 */
	public static Year createYear( int year )
	{
		return new Year( year );
	}

	/**
	 * Class helper methods for initializing date corresponding to year.
	 */
	public static final class Year
	{
		private static final int ZERO_INDEX_YEAR = 1900;

		private int yearAd;

		public Year( int year )
		{
			yearAd = year;
		}

		/**
		 * Get the year in AD count.
		 * @return The year in AD count.
		 */
		public int getYearForCalendar()
		{
			return yearAd;
		}

		/**
		 * Get the year in AD count, minus 1900, as required by the "Date" constructor.
		 * @return The year in AD count.
		 */
		public int getYearForDate()
		{
			// For example, 1970 gives 70.
			return yearAd - ZERO_INDEX_YEAR;
		}

	}

	public static UtcDateFields toFields( Date date )
	{
		return new UtcDateFields( date );
	}

	@Immutable
	public static final class UtcDateFields
	{
		public final int year; // calendar year
		public final int month; // zero based
		public final int day; // starting from 1
		public final int hour; // zero based
		public final int minute; // 0..59
		public final int second; // 0..59
		public final int millis; // 0..999

		/**
		 * All fields are read in UTC, with month zero-based as Calendar.MONTH returns it.
		 */
		private UtcDateFields( Date date )
		{
			GregorianCalendar cal = new GregorianCalendar( UTC_TIMEZONE );
			cal.setTime( date );
			year = cal.get( Calendar.YEAR );
			month = cal.get( Calendar.MONTH );
			day = cal.get( Calendar.DAY_OF_MONTH );
			hour = cal.get( Calendar.HOUR_OF_DAY );
			minute = cal.get( Calendar.MINUTE );
			second = cal.get( Calendar.SECOND );
			millis = cal.get( Calendar.MILLISECOND );
		}

		public GregorianCalendar toCalendar()
		{
			GregorianCalendar cal = new GregorianCalendar( UTC_TIMEZONE );
			// Every field down to milliseconds is set, so nothing from the calendar's current-time
			// start leaks into the result.
			cal.set( Calendar.YEAR, year );
			cal.set( Calendar.MONTH, month );
			cal.set( Calendar.DAY_OF_MONTH, day );
			cal.set( Calendar.HOUR_OF_DAY, hour );
			cal.set( Calendar.MINUTE, minute );
			cal.set( Calendar.SECOND, second );
			cal.set( Calendar.MILLISECOND, millis );
			return cal;
		}

		public Date toDate()
		{
			return toCalendar().getTime();
		}

		@Override
		public String toString()
		{
			StringBuilder sb = new StringBuilder( 24 );
			sb.append( year ).append( '-' );
			// Month is stored zero-based, so below 9 means month+1 has one digit; month 8 prints
			// "09", and millis 7 prints "007".
			if( month < 9 )
				sb.append( '0' );
			sb.append( month + 1 ).append( '-' );
			if( day < 10 )
				sb.append( '0' );
			sb.append( day ).append( 'T' );
			if( hour < 10 )
				sb.append( '0' );
			sb.append( hour ).append( ':' );
			if( minute < 10 )
				sb.append( '0' );
			sb.append( minute ).append( ':' );
			if( second < 10 )
				sb.append( '0' );
			sb.append( second ).append( '.' );
			if( millis < 100 )
				sb.append( '0' );
			if( millis < 10 )
				sb.append( '0' );
			sb.append( millis ).append( 'Z' );
			return sb.toString();
		}

		@Override
		public boolean equals( Object o )
		{
			// Compares all seven fields, the same ones hashCode mixes, so equal values hash alike.
			if( !(o instanceof UtcDateFields) )
				return false;

			UtcDateFields that = (UtcDateFields)o;

			return day == that.day && hour == that.hour && millis == that.millis && minute == that.minute && month == that.month
					&& second == that.second && year == that.year;
		}

		@Override
		public int hashCode()
		{
			int result = 0xcafebabe;
			// Each step computes result*24 + field in int arithmetic, wrapping on overflow, so
			// field order affects the hash.
			result += result * 23 + ( year );
			result += result * 23 + ( month );
			result += result * 23 + ( day );
			result += result * 23 + ( hour );
			result += result * 23 + ( minute );
			result += result * 23 + ( second );
			result += result * 23 + ( millis );
			return result;
		}
	}
}
