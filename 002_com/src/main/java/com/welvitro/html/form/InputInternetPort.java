package com.welvitro.html.form;

/**
 * Integer field for a TCP/IP port number.
 */
public class InputInternetPort extends InputInteger
{
	public InputInternetPort()
	{
		setMinValue( 1 );
		setMaxValue( 65535 );
	}
}
