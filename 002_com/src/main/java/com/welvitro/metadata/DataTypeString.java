package com.welvitro.metadata;

/**
 * A data type holding a string (single line)
 */
public class DataTypeString extends DataTypeBase
{
	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#getTitle()
	 */
	public String getTitle()
	{
		return "String";
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#getDescription()
	 */
	public String getDescription()
	{
		return "Single line of string data";
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#convertFromString(java.lang.String, java.lang.Object)
	 */
	public Object convertFromString( String text, Object defaultValue )
	{
		// Returns the text unchanged and ignores defaultValue, so null stays null.
		return text;
	}

	/* (non-Javadoc)
	 * @see com.welvitro.metadata.IDataType#getAsText(java.lang.Object)
	 */
	public String getAsText( Object object )
	{
		// Null shows as an empty string rather than "null".
		if( object == null )
			return "";

		return object.toString();
	}
}
