/*
 * Read-only review template: name, description, default flag, and the field descriptions for
 * reviews and for defects.
 */
package com.welvitro.ccollab.datamodel.api;

public interface IReviewTemplate extends IModelObject
{
	public static final IReviewTemplate[] EMPTY_ARRAY = new IReviewTemplate[0];

	String getName();

	String getDescription();

	boolean isDefault();

	/**
	 * The boolean argument is passed through to the implementation; both field methods take it in
	 * the same way.
	 */
	IMetaDataDescription[] getReviewFieldDescriptions(boolean defaults);

	IMetaDataDescription[] getDefectFieldDescriptions(boolean defaults);
}
