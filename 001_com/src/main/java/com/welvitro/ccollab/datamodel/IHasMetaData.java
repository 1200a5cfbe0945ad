/*
 * Single-method contract that exposes an object's user-defined fields as a MetaDataObject.
 */
package com.welvitro.ccollab.datamodel;

public interface IHasMetaData
{
	public MetaDataObject getUserDefinedFields();
}
