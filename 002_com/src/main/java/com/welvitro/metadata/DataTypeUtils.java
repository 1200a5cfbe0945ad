package com.welvitro.metadata;

/**
 * The shared instances of the data types that need no settings.
 */
public final class DataTypeUtils
{
	public static final IDataType dataTypeString = new DataTypeString();

	public static final IDataType dataTypeInteger = new DataTypeInteger();

	public static final IDataType dataTypeFloat = new DataTypeFloat();

	public static final IDataType dataTypeDuration = new DataTypeDuration();

	private DataTypeUtils()
	{
	}
}
