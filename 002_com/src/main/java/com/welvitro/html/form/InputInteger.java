/*
 * A text input that accepts only integers within an optional range. The value is checked on the
 * server in validateImpl and in the browser through generated JavaScript. Setting either bound
 * recomputes the field width and length limit from the widest allowed number.
 */
package com.welvitro.html.form;

import com.welvitro.html.HtmlWriter;
import com.welvitro.util.NumberUtils;

import java.io.IOException;

public class InputInteger extends InputText
{
	public InputInteger()
	{
		setWidth( 12 );
		setMaxLength( 12 );
	}

	@Override
	public String validateImpl()
	{
		// The base text checks run first, and their problem is returned in preference to any
		// integer check.
		String problem = super.validateImpl();
		if ( problem != null )
			return problem;

		String n = getValue();
		// A null value passes. Only a present but blank value is subject to the blank rule.
		if ( n == null )
		{
			return null;
		}
		n = n.trim();
		if ( n.length() == 0 )
		{
			if ( isBlankAllowed() )
			{
				return null;
			}
			else
			{
				return "Must not leave this field blank.";
			}
		}

		int x;
		try
		{
			// Integer.valueOf rejects decimals and values outside the int range, so "3.5" or
			// "99999999999" fail here.
			x = Integer.valueOf( n );
		}
		catch ( Throwable e )
		{
			return "Must be an integer" + ( isBlankAllowed()
				? " or blank"
				: "" );
		}

		if ( x < getMinValue() || x > getMaxValue() )
		{
			return "Must be a number between " + getMinValue() + " and " + getMaxValue();
		}

		// The value is rewritten in normalized form, so " 007 " becomes "7".
		setValue( String.valueOf( x ) );
		return null;
	}

	public void printValidationJavascript( HtmlWriter out ) throws IOException
	{
		String quotedName = "\"" + HtmlWriter.quotedEncode( getName() ) + "\"";
		String quotedTitle = "\"" + HtmlWriter.quotedEncode( getTitle() ) + "\"";
		out.println( "if ( validateTextFieldInteger( form, " + quotedName + ", " + quotedTitle + ", " + getMinValue() + ", "
			+ getMaxValue() + " ) ) return false;" );
		super.printValidationJavascript( out );
	}

	public int getIntValue( int defaultValue )
	{
		return NumberUtils.parseInteger( getValue(), defaultValue );
	}

	public void setGeneralDefaultValue( int defaultValue )
	{
		setGeneralDefaultValue( String.valueOf( defaultValue ) );
	}

	public void setDefaultValue( int defaultValue )
	{
		setDefaultValue( String.valueOf( defaultValue ) );
	}

	private int minValue = Integer.MIN_VALUE;
	private int maxValue = Integer.MAX_VALUE;
	private boolean blankAllowed = false;

	private void resetMaxLength()
	{
		// Math.abs(Integer.MIN_VALUE) overflows to a negative number, so minValue is first clamped
		// to -Integer.MAX_VALUE. The digit count of the larger magnitude then gets one more
		// character for a minus sign whenever negatives are allowed.
		int absMax = Math.max( Math.abs( Math.max( minValue, -Integer.MAX_VALUE ) ), Math.abs( maxValue ) );
		int maxDigits = NumberUtils.getNumDigits( absMax );
		if ( minValue < 0 )
		{
			maxDigits++;
		}
		setMaxLength( maxDigits );
		setWidth( maxDigits );
	}

	public final int getMaxValue()
	{
		return maxValue;
	}

	public final void setMaxValue( int maxValue )
	{
		this.maxValue = maxValue;
		resetMaxLength();
	}

	public final int getMinValue()
	{
		return minValue;
	}

	public final void setMinValue( int minValue )
	{
		this.minValue = minValue;
		resetMaxLength();
	}

	public final boolean isBlankAllowed()
	{
		return blankAllowed;
	}

	public final void setBlankAllowed( boolean allowed )
	{
		this.blankAllowed = allowed;
	}
}
