/*
 * Parses text as a Double and formats numbers in two ways: grouped with at most two decimals for
 * display, and ungrouped with up to ten decimals for XML. Each shared DecimalFormat is locked on
 * every use because its instances keep state between calls.
 */
package com.welvitro.metadata;

import java.text.DecimalFormat;
import java.util.Properties;

/**
 * Decimal numbers, shown with grouping and two decimals at most.
 */
public class DataTypeFloat extends DataTypeBase
{
	/**
	 * The XML form has no grouping and drops trailing zeros: 1234.5 gives "1234.5" and 7.0 gives
	 * "7".
	 */
	private static final DecimalFormat CANONICAL_NUMBER_FORMAT = new DecimalFormat( "0.##########" );

	/**
	 * Uses the default locale's separators; in English, 1234.567 gives "1,234.57".
	 */
	private static final DecimalFormat PRETTY_NUMBER_FORMAT = new DecimalFormat( "#,##0.##" );

	public String getTitle()
	{
		return "Float";
	}

	public String getDescription()
	{
		return "Decimal number";
	}

	/**
	 * Any text Double.valueOf rejects, such as "1,234.5", yields defaultValue.
	 */
	public Object convertFromString( String text, Object defaultValue )
	{
		if( text == null )
			return defaultValue;
		try
		{
			return Double.valueOf( text );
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
		synchronized( PRETTY_NUMBER_FORMAT )
		{
			return PRETTY_NUMBER_FORMAT.format( object );
		}
	}

	@Override
	public String getAsXml( Object object, Properties options )
	{
		if( object == null )
			return "";
		synchronized( CANONICAL_NUMBER_FORMAT )
		{
			return CANONICAL_NUMBER_FORMAT.format( object );
		}
	}
}
