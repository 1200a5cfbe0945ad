package com.welvitro.metadata;

/**
 * A named field and the type of its values.
 */
public interface IMetaData
{
	String getTitle();

	IDataType getDataType();
}
