/*
 * Maps three-state settings to one-letter codes and back, so a stored character can be read as
 * true, false, or the caller's default.
 */
package com.welvitro.ccollab.datamodel;

public enum BooleanOption
{
	ENABLED("Y"),
	DISABLED("N"),
	DEFAULT("D");

	private final String value;

	private BooleanOption( String value )
	{
		this.value = value;
	}

	public String getValue()
	{
		return value;
	}

	/**
	 * Null or unmatched input yields DEFAULT; equals is called on the constant's code, so a null
	 * argument does not throw.
	 */
	public static BooleanOption fromString( String value )
	{
		for( BooleanOption booleanOption : BooleanOption.values() )
		{
			if( booleanOption.getValue().equals( value ) )
			{
				return booleanOption;
			}
		}
		return DEFAULT;
	}

	public static char getValue( boolean isSet )
	{
		String symbol = isSet ? ENABLED.getValue() : DISABLED.getValue();
		return Character.valueOf( symbol.charAt( 0 ) );
	}

	/**
	 * 'Y' gives true and 'N' gives false; 'D' or any other character returns defaultValue.
	 */
	public static boolean getBooleanFromChar( char value, boolean defaultValue )
	{
		String stringValue = String.valueOf( value );
		BooleanOption compactViewSetting = BooleanOption.fromString( stringValue );
		if( ENABLED.equals( compactViewSetting ) )
		{
			return true;
		}
		if( DISABLED.equals( compactViewSetting ) )
		{
			return false;
		}
		return defaultValue;
	}
}
