/*
 * Handles lengths of time held as whole milliseconds. Text shows them as H:mm:ss, while XML keeps
 * the raw count, which convertFromString reads back unchanged.
 */
package com.welvitro.metadata;

import java.util.Properties;

import org.apache.commons.lang.time.DurationFormatUtils;

/**
 * Lengths of time in milliseconds, shown as hours, minutes and seconds ("1:05:09").
 */
public class DataTypeDuration extends DataTypeBase
{
	public String getTitle()
	{
		return "Duration";
	}

	public String getDescription()
	{
		return "Length of time";
	}

	/**
	 * Only a plain integer count is accepted. "1:05:09" or "12.5" fails Long.valueOf, so
	 * defaultValue comes back.
	 */
	public Object convertFromString( String text, Object defaultValue )
	{
		if( text == null )
			return defaultValue;
		try
		{
			return Long.valueOf( text );
		}
		catch( NumberFormatException e )
		{
			return defaultValue;
		}
	}

	public String getAsText( Object object )
	{
		if( object == null )
			return "";
		// Hours do not roll over into days: 3909000 gives "1:05:09" and 90000000 gives "25:00:00".
		return DurationFormatUtils.formatDuration( ( (Number) object ).longValue(), "H:mm:ss" );
	}

	@Override
	public String getAsXml( Object object, Properties options )
	{
		return object == null ? "" : String.valueOf( ( (Number) object ).longValue() );
	}
}
