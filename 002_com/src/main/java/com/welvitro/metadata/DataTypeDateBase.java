package com.welvitro.metadata;

import java.text.DateFormat;
import java.text.ParseException;
import java.util.Date;
import java.util.Properties;

/**
 * Base of the date types: values are Dates, shown and read in the type's date format and written
 * to XML in its XML format; any other value (a page's own text) is shown as its text. The formats
 * are not thread-safe, so each use locks them.
 */
public abstract class DataTypeDateBase extends DataTypeBase
{
	public abstract DateFormat getDateFormat();

	public abstract DateFormat getDateFormatXml();

	public Object convertFromString( String text, Object defaultValue )
	{
		if( text == null )
			return defaultValue;
		DateFormat format = getDateFormat();
		synchronized( format )
		{
			try
			{
				return format.parse( text );
			}
			catch( ParseException e )
			{
				return defaultValue;
			}
		}
	}

	public String getAsText( Object object )
	{
		return format( getDateFormat(), object );
	}

	@Override
	public String getAsXml( Object object, Properties options )
	{
		if( object != null && !( object instanceof Date ) )
			return super.getAsXml( object, options );
		return format( getDateFormatXml(), object );
	}

	private static String format( DateFormat format, Object object )
	{
		if( !( object instanceof Date ) )
			return object == null ? "" : object.toString();
		synchronized( format )
		{
			return format.format( (Date) object );
		}
	}
}
