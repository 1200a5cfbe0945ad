/*
 * Read-only entry in a selection list, with sequence number, enabled flag, title and description.
 */
package com.welvitro.ccollab.datamodel.api;

public interface IMetaDataSelectItem extends IModelObject
{
	public static final IMetaDataSelectItem[] EMPTY_ARRAY = new IMetaDataSelectItem[0];

	int getSequenceNumber();

	boolean isEnabled();

	String getTitle();

	String getDescription();
}
