package com.welvitro.metadata;

import com.welvitro.util.DateFormats;

import java.text.DateFormat;
import java.util.TimeZone;

/**
 * A data type holding a date and a time.
 * <p>
 * Note that for this data type the actual time is important, not just the day.
 */
public class DataTypeDateTime extends DataTypeDateBase
{
	/**
	 * Default date format using the given time zone.
	 */
	private final DateFormat dateFormat;

	/**
	 * Date format for XML using the given time zone.
	 */
	private final DateFormat dateFormatXml;

	/**
	 * Constructor.
	 */
	public DataTypeDateTime( TimeZone timeZone )
	{
		// Uses the default date-time and XML date-time formats of DateFormats, both in the given
		// time zone.
		this( timeZone, DateFormats.DATETIME, DateFormats.XML_DATETIME );
	}

	/**
	 * Constructor.
	 */
	public DataTypeDateTime( TimeZone timeZone, DateFormats dateTimeFormats )
	{
		this( timeZone, dateTimeFormats, DateFormats.XML_DATETIME );
	}

	/**
	 * Constructor.
	 */
	public DataTypeDateTime( TimeZone timeZone, DateFormats dateTimeFormats, DateFormats xmlFormats )
	{
		// Both formats are built once here with the time zone. Callers share the instances the
		// getters return, and java.text.DateFormat is not synchronized, so concurrent use needs
		// outside locking.
		dateFormat = dateTimeFormats.getFormat( timeZone );
		dateFormatXml = xmlFormats.getFormat( timeZone );
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.DataTypeDateBase#getTitle()
	 */
	public String getTitle()
	{
		return "Date-Time";
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.DataTypeDateBase#getDescription()
	 */
	public String getDescription()
	{
		return "Date and time";
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.DataTypeDateBase#getDateFormat()
	 */
	public DateFormat getDateFormat()
	{
		return dateFormat;
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.DataTypeDateBase#getDateFormatXml()
	 */
	public DateFormat getDateFormatXml()
	{
		return dateFormatXml;
	}

}
