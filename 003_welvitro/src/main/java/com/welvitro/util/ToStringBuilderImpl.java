/*
 * Builds a multi-line text from the object's class name and an opening brace, one indented "name =
 * value" line per append, and a closing brace added by toString.
 */
package com.welvitro.util;

import com.google.common.base.Splitter;

/**
 * A toString implementatio neutral to toString() implementation of 
 * passed value to allows for better readability of all toStrings().
 */
class ToStringBuilderImpl
{
	private static final String INDENT = "   ";
	StringBuilder builder;

	public ToStringBuilderImpl( Object object )
	{
		builder = new StringBuilder( object.getClass().getName() );
		builder.append( "{\n" );
	}

	/**
	 * Multi-line values start on the next line with each line indented twice: append("a", "x\ny")
	 * adds "   a = ", then "      x" and "      y" as separate lines; null prints "null".
	 */
	public void append( String name, Object object )
	{
		builder.append( INDENT ).append( name ).append( " = " );

		String toString = object == null ? "null" : object.toString();
		if( !toString.contains("\n") )
		{
			builder.append( toString ).append( '\n' );
		}
		else
		{
			builder.append( '\n' );
			for( String line : Splitter.on( '\n' ).split( toString ) )
			{
				builder.append( INDENT ).append( INDENT ).append( line ).append( '\n' );
			}
		}
	}

	@Override
	public String toString()
	{
		builder.append( '}' );
		return builder.toString();
	}
}
