package com.welvitro.metadata;

import java.util.Properties;

/**
 * A kind of value: how it is read from text, shown as text and written as XML.
 */
public interface IDataType
{
	String getTitle();

	String getDescription();

	/**
	 * @return the value the text stands for, or defaultValue if it stands for none
	 */
	Object convertFromString( String text, Object defaultValue );

	String getAsText( Object object );

	/**
	 * @param options attributes for the XML element, which the type may add to
	 */
	String getAsXml( Object object, Properties options );
}
