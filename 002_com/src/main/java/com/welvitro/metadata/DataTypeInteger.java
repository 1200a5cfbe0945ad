package com.welvitro.metadata;

import java.text.DecimalFormat;
import java.util.Properties;

/**
 * A data type holding an arbitrary integer.
 */
public class DataTypeInteger extends DataTypeBase
{
	/**
	 * Canonical number format for XML, resulting in not grouped numbers.
	 */
	private static final DecimalFormat CANONICAL_NUMBER_FORMAT = new DecimalFormat();

	/**
	 * "Pretty" number format for presentation as text.
	 */
	private static final DecimalFormat PRETTY_NUMBER_FORMAT;

	/**
	 * Both formats are static and shared by every instance and thread. DecimalFormat is not
	 * thread-safe, so each use below locks the format it calls.
	 */
	static
	{
		// Grouping off, so 1234567 becomes "1234567".
		CANONICAL_NUMBER_FORMAT.setGroupingUsed( false );

		PRETTY_NUMBER_FORMAT = new DecimalFormat();
		// Grouping on, so 1234567 becomes "1,234,567"; the separator follows the default locale.
		PRETTY_NUMBER_FORMAT.setGroupingUsed( true );
	}


	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#getTitle()
	 */
	public String getTitle()
	{
		return "Integer";
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#getDescription()
	 */
	public String getDescription()
	{
		return "Arbitrary integer data";
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#convertFromString(java.lang.String, java.lang.Object)
	 */
	public Object convertFromString( String text, Object defaultValue )
	{
		if( text == null )
			return defaultValue;

		try
		{
			// Only values in int range parse; "2147483648" or "12a" give defaultValue.
			return new Integer( text );
		}
		catch( Exception e )
		{
			return defaultValue;
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#getAsText(java.lang.Object)
	 */
	public String getAsText( Object object )
	{
		// The object must be a Number; anything else, null included, makes DecimalFormat throw
		// IllegalArgumentException.
		synchronized( PRETTY_NUMBER_FORMAT )
		{
			return PRETTY_NUMBER_FORMAT.format( object );
		}
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#getAsXml(java.lang.Object, java.util.Properties)
	 */
	public String getAsXml( Object object, Properties options )
	{
		synchronized( CANONICAL_NUMBER_FORMAT )
		{
			return CANONICAL_NUMBER_FORMAT.format( object );
		}
	}

}
