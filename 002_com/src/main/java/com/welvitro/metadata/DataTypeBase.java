package com.welvitro.metadata;

import com.welvitro.html.HtmlWriter;

import java.util.Properties;

/**
 * Base of the data types: the XML form of a value is its text, encoded.
 */
public abstract class DataTypeBase implements IDataType
{
	public String getAsXml( Object object, Properties options )
	{
		return HtmlWriter.xmlEncode( getAsText( object ) );
	}
}
